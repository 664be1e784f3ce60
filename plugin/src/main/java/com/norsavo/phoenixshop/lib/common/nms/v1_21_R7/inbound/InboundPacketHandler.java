/*
 * Bridges a single player's network channel to the plugin in both directions. Inbound entity-use
 * packets become AsyncPlayerInteractFakeEntityEvent calls and are then forwarded untouched.
 * Outbound metadata, spawn and bundle packets are checked against the glow targets GlowOverrides
 * keeps for this viewer and handed to GlowMetadataRewriter. The rewriter may substitute a
 * rewritten packet and, for a spawn, produce an extra flags packet sent right after it. Exceptions
 * raised while firing events or rewriting are printed, and the original packet goes out in place
 * of a failed rewrite.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.inbound;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.AsyncPlayerInteractFakeEntityEvent;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.glow.GlowOverrides;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.outbound.GlowMetadataRewriter;
import com.norsavo.phoenixshop.lib.common.utils.utility.ReflectionUtil;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.world.EnumHand;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.entity.Player;

public class InboundPacketHandler extends ChannelDuplexHandler {

    public static final String HANDLER_NAME = "phoenix_common_listener";

    private final ServerPlugin plugin;
    private final Player player;
    /**
     * Taken from the player once so every write looks up glow targets by this UUID.
     */
    private final UUID viewerId;

    public InboundPacketHandler(ServerPlugin plugin, Player player) {
        this.player = player;
        this.viewerId = player.getUniqueId();
        this.plugin = plugin;
    }

    /**
     * Reads incoming PacketPlayIn and fires fake entity interaction events
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            // Nothing fires while the plugin is disabled, and other packet types are ignored here
            // but still forwarded.
            if(plugin.isEnabled() && msg instanceof PacketPlayInUseEntity) {
                // Read once through reflection and closed over by the visitor below, so each event
                // of this packet reports the same id.
                final int entityId = (int) ReflectionUtil.getField(PacketPlayInUseEntity.class, "b", msg);
                PacketPlayInUseEntity packetPlayInUseEntity = (PacketPlayInUseEntity) msg;
                // Exactly one callback fires per packet; interact reports INTERACT, interact-at INTERACT_AT.
                packetPlayInUseEntity.a(new PacketPlayInUseEntity.c() {
                    @Override
                    public void a() {
                        // No hand is passed to the attack callback, so MAIN_HAND is reported as a
                        // fixed value.
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(
                                player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK, AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND);
                        event.callEvent(plugin);
                    }

                    @Override
                    public void a(EnumHand enumHand) {
                        // The hand is converted by name with valueOf; an EnumHand name with no
                        // FakeHand counterpart throws IllegalArgumentException, which the outer
                        // catch prints.
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(
                                player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumHand.name()));
                        event.callEvent(plugin);
                    }

                    @Override
                    public void a(EnumHand enumHand, Vec3D vec3D) {
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(
                                player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT_AT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumHand.name()));
                        event.callEvent(plugin);
                    }
                });
            }
        } catch(Throwable throwable){
            // Swallowed so a failing listener or reflection error does not block the packet.
            throwable.printStackTrace();
        }
        // Reached for every inbound message, including ones that fired an event.
        super.channelRead(ctx, msg);
    }

    /**
     * Rewrites outgoing PacketPlayOut to apply per-viewer glow overrides
     */
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        Object outgoing = msg;
        PacketPlayOutEntityMetadata spawnFlags = null;
        // A null target set from GlowOverrides means no overrides exist for this viewer, leaving
        // outgoing as the original.
        if (GlowMetadataRewriter.isCandidate(msg)) {
            Set<Integer> targets = GlowOverrides.get().targets(this.viewerId);
            if (targets != null) {
                try {
                    // Computed first and non-null only for a targeted spawn packet; rewrite then
                    // returns either the original or a replacement metadata or bundle packet.
                    spawnFlags = GlowMetadataRewriter.spawnFlags(msg, targets);
                    outgoing = GlowMetadataRewriter.rewrite(msg, targets);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    outgoing = msg;
                    // Resetting both values means a failure in either call sends the unmodified
                    // message and no extra packet.
                    spawnFlags = null;
                }
            }
        }
        super.write(ctx, outgoing, promise);
        if (spawnFlags != null) {
            // Sent after the main write so it follows the spawn packet; a new promise is used
            // because the caller's promise tracks only the original message.
            super.write(ctx, spawnFlags, ctx.newPromise());
        }
    }

}
