/*
 * Netty duplex handler attached to one player's connection. Inbound, it turns each use-entity
 * packet into an AsyncPlayerInteractFakeEntityEvent fired through the plugin while the plugin is
 * enabled, then always passes the packet on. Outbound, it asks GlowOverrides for the entity ids
 * targeted for this viewer and lets GlowMetadataRewriter patch metadata, spawn and bundle packets,
 * writing any extra flags packet right after the spawn.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.inbound;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.AsyncPlayerInteractFakeEntityEvent;
import com.norsavo.phoenixshop.lib.common.utils.utility.ReflectionUtil;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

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
    private final UUID viewerId;

    public InboundPacketHandler(ServerPlugin plugin, Player player) {
        this.player = player;
        // The UUID is captured once so every outbound write looks up glow targets with the same
        // key.
        this.viewerId = player.getUniqueId();
        this.plugin = plugin;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            // Any failure while reading or dispatching is caught and printed below, so the packet
            // still reaches super.channelRead and the pipeline keeps going.
            if(plugin.isEnabled() && msg instanceof PacketPlayInUseEntity) {
                // The id is read by reflection from the packet's field b and kept final so the
                // callbacks below can capture it.
                @SuppressWarnings("unchecked")
                final int entityId = (int) ReflectionUtil.getField(PacketPlayInUseEntity.class, "b", msg);
                ((PacketPlayInUseEntity) msg).a(new PacketPlayInUseEntity.c() {
                    @Override
                    public void a() {
                        // The attack callback carries no hand, so every attack is reported with
                        // MAIN_HAND.
                        AsyncPlayerInteractFakeEntityEvent.FakeHand hand = AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND;
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK, hand);
                        event.callEvent(plugin);
                    }

                    @Override
                    public void a(EnumHand enumhand) {
                        // The hand is mapped by constant name; a name with no matching FakeHand
                        // constant makes valueOf throw.
                        AsyncPlayerInteractFakeEntityEvent.FakeHand hand = AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumhand.name());
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT, hand);
                        event.callEvent(plugin);
                    }

                    @Override
                    public void a(EnumHand enumhand, Vec3D vec3d) {
                        // The Vec3D position is not forwarded; only the hand and INTERACT_AT reach
                        // the event.
                        AsyncPlayerInteractFakeEntityEvent.FakeHand hand = AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumhand.name());
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT_AT, hand);
                        event.callEvent(plugin);
                    }
                });
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Adds the glow flag to metadata of entities targeted for this viewer; a spawn of such an entity is
        // followed by an extra flags packet.
        Object out; PacketPlayOutEntityMetadata delayed = null;
        if (com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.outbound.GlowMetadataRewriter.isCandidate(msg)) {
            // Null means this viewer has no glow targets, and the message is written as is.
            java.util.Set<Integer> targeted = com.norsavo.phoenixshop.lib.common.nms.interfaces.glow.GlowOverrides.get().targets(viewerId);
            if (targeted != null) {
                // On any failure both results are dropped and the original message is written, so
                // a rewriting error never blocks the packet.
                try {
                    delayed = com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.outbound.GlowMetadataRewriter.spawnFlags(msg, targeted);
                    out = com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.outbound.GlowMetadataRewriter.rewrite(msg, targeted);
                } catch (Throwable throwable) { throwable.printStackTrace(); delayed = null; out = msg; }
            } else out = msg;
        } else out = msg;
        super.write(ctx, out, promise); // spawn goes out first…
        // The extra packet gets its own promise, so its outcome is not reported through the
        // caller's promise.
        if (delayed != null) super.write(ctx, delayed, ctx.newPromise()); // …then the glow flag
    }
}
