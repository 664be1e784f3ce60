/*
 * Sits in one player's Netty channel as a duplex handler. Inbound entity-use packets become
 * AsyncPlayerInteractFakeEntityEvent calls. Outbound spawn, metadata and bundle packets pass
 * through GlowMetadataRewriter, using the glow target ids GlowOverrides holds for this viewer.
 * Every packet still continues down the pipeline; a failure in dispatch or rewriting is printed
 * and the original packet is forwarded.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.inbound;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.AsyncPlayerInteractFakeEntityEvent;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.glow.GlowOverrides;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.outbound.GlowMetadataRewriter;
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

/**
 * Channel handler that reports entity interactions of a player and applies
 * glow overrides to the packets sent to that player.
 */
public class InboundPacketHandler extends ChannelDuplexHandler {
    /**
     * The name of the handler registered in the channel
     */
    public static final String HANDLER_NAME = "phoenix_common_listener";

    private final ServerPlugin plugin;
    private final Player      player;
    /**
     * Cached UUID, used as the key for the glow target lookup on each outbound candidate packet.
     */
    private final UUID        viewerId;

    /**
     * Constructor
     * 
     * @param plugin the owning plugin
     * @param player the player
     */
    public InboundPacketHandler(ServerPlugin plugin, Player player) {
        this.player = player;
        this.viewerId = player.getUniqueId();
        this.plugin = plugin;
    }

    @Override
    public void channelRead(ChannelHandlerContext channelHandlerContext, Object packet) throws Exception {
        // Any Throwable here is printed and swallowed so the read below still happens. This
        // includes an IllegalArgumentException from FakeHand.valueOf when a hand name has no
        // matching constant.
        try {
            // Only fire events while the plugin is enabled; the packet is always passed on
            if (plugin.isEnabled() && packet instanceof PacketPlayInUseEntity) {
                // The target entity id is read reflectively once and captured by all three
                // callbacks.
                final int entityId = (int) ReflectionUtil.getField(PacketPlayInUseEntity.class, "b", packet);
                ((PacketPlayInUseEntity) packet).a(new PacketPlayInUseEntity.c() {

                    // This attack callback receives no hand, so the event always reports
                    // MAIN_HAND.
                    @Override
                    public void a() {
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId,
                                AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK,
                                AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND);
                        event.callEvent(plugin);
                    }

                    @Override
                    public void a(EnumHand enumhand) {
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId,
                                AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT,
                                AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumhand.name()));
                        event.callEvent(plugin);
                    }

                    // The hit position is not forwarded to the event.
                    @Override
                    public void a(EnumHand enumhand, Vec3D vec3d) {
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId,
                                AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT_AT,
                                AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumhand.name()));
                        event.callEvent(plugin);
                    }

                });
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
        super.channelRead(channelHandlerContext, packet);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object packet, ChannelPromise promise) throws Exception {
        Object rewritten = packet;
        PacketPlayOutEntityMetadata extraFlags = null;

        if (GlowMetadataRewriter.isCandidate(packet)) {
            Set<Integer> ids = GlowOverrides.get().targets(viewerId);
            // A null set means this viewer has no glow targets, and the packet goes out untouched.
            if (ids != null) {
                try {
                    // Take a spawn packet for entity 42 with 42 in ids. This yields a metadata
                    // packet with flags 0x40, and rewrite returns the spawn packet itself. For
                    // metadata or bundle packets, spawnFlags is null and rewrite may return a
                    // modified copy.
                    extraFlags = GlowMetadataRewriter.spawnFlags(packet, ids);
                    rewritten = GlowMetadataRewriter.rewrite(packet, ids);
                } catch (Throwable t) {
                    t.printStackTrace();
                    rewritten = packet;
                    extraFlags = null;
                }
            }
        }

        // The caller's promise tracks only this packet.
        super.write(ctx, rewritten, promise); // rewritten packet first

        if (extraFlags != null) {
            // The flags packet refers to the entity the spawn packet creates, so it is written
            // after it, under its own promise.
            super.write(ctx, extraFlags, ctx.newPromise()); // metadata packet second
        }
    }
}
