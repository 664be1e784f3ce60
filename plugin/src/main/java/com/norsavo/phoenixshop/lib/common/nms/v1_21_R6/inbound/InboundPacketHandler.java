/*
 * Sits in one player's Netty channel as a duplex handler and works in both directions. On the way
 * in, it turns each entity-use packet into an AsyncPlayerInteractFakeEntityEvent fired through the
 * plugin, then passes the packet on unchanged. On the way out, it asks GlowOverrides which entity
 * ids this viewer should see glowing. GlowMetadataRewriter may then replace a metadata or bundle
 * packet, and for a spawn packet it builds an extra flags packet. Errors while firing events or
 * rewriting are printed, and after a failed rewrite the original packet is passed on instead.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.inbound;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.AsyncPlayerInteractFakeEntityEvent;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.glow.GlowOverrides;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.outbound.GlowMetadataRewriter;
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
     * Captured once here; write uses it as the key for GlowOverrides.get().targets.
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
            // Events fire only while the plugin is enabled; every other inbound packet skips
            // straight to the pass-through below.
            if(plugin.isEnabled() && msg instanceof PacketPlayInUseEntity) {
                // The int read reflectively from the packet's b field is captured once and handed
                // to whichever callback runs, so every event from this packet carries the same id.
                final int entityId = (int) ReflectionUtil.getField(PacketPlayInUseEntity.class, "b", msg);
                PacketPlayInUseEntity packetPlayInUseEntity = (PacketPlayInUseEntity) msg;
                // The visitor gets exactly one callback per packet: attack, plain interact, or
                // interact-at a position, reported as ATTACK, INTERACT and INTERACT_AT.
                packetPlayInUseEntity.a(new PacketPlayInUseEntity.c() {
                    @Override
                    public void a() {
                        // The attack callback receives no hand, so the event reports MAIN_HAND as
                        // a fixed value.
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(
                                player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK, AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND);
                        event.callEvent(plugin);
                    }

                    @Override
                    public void a(EnumHand enumHand) {
                        // FakeHand.valueOf maps by enum name, so it needs a FakeHand constant for
                        // every EnumHand name; a missing one throws and lands in the catch below.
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
            // Printed rather than rethrown so the packet still reaches the next handler.
            throwable.printStackTrace();
        }
        // Outside the try, so each inbound packet continues down the pipeline whether or not an
        // event fired.
        super.channelRead(ctx, msg);
    }

    /**
     * Rewrites outgoing PacketPlayOut to apply per-viewer glow overrides
     */
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        Object outgoing = msg;
        PacketPlayOutEntityMetadata spawnFlags = null;
        // Only metadata, spawn and bundle packets are inspected; a null target set means this
        // viewer has no overrides and the packet goes out as is.
        if (GlowMetadataRewriter.isCandidate(msg)) {
            Set<Integer> targets = GlowOverrides.get().targets(this.viewerId);
            if (targets != null) {
                try {
                    // spawnFlags is non-null only for a spawn packet whose id is in targets;
                    // rewrite leaves spawn packets alone and returns a new metadata or bundle
                    // packet only when it changed something.
                    spawnFlags = GlowMetadataRewriter.spawnFlags(msg, targets);
                    outgoing = GlowMetadataRewriter.rewrite(msg, targets);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    // Both values are reset together so a failure in rewrite cannot leave a flags
                    // packet queued without its original.
                    outgoing = msg;
                    spawnFlags = null;
                }
            }
        }
        super.write(ctx, outgoing, promise);
        if (spawnFlags != null) {
            // Written after the original so the flags follow the spawn packet on the wire; it gets
            // a fresh promise because the caller's promise tracks only the original write.
            super.write(ctx, spawnFlags, ctx.newPromise());
        }
    }

}
