/*
 * Netty handler bound to one player that changes packets in both directions. Outgoing metadata,
 * spawn and bundle packets go through this package's GlowMetadataRewriter when GlowOverrides lists
 * target entities for the viewer. Incoming entity-use packets become
 * AsyncPlayerInteractFakeEntityEvent calls. In both directions the message is still passed on when
 * processing throws, so a failure loses only the glow or the event.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.inbound;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.AsyncPlayerInteractFakeEntityEvent;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.glow.GlowOverrides;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.outbound.GlowMetadataRewriter;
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
     * Taken once at construction; every override lookup uses this UUID.
     */
    private final UUID viewerId;

    public InboundPacketHandler(ServerPlugin plugin, Player player) {
        this.player = player;
        this.viewerId = player.getUniqueId();
        this.plugin = plugin;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        Object outMsg = msg;
        PacketPlayOutEntityMetadata extraSpawnFlags = null;

        if (GlowMetadataRewriter.isCandidate(msg)) {
            // Looked up on each candidate write, so a change in GlowOverrides applies from the
            // next packet. Null means no overrides for this viewer, and the packet is sent
            // untouched.
            Set<Integer> targets = GlowOverrides.get().targets(viewerId);
            if (targets != null) {
                // a targeted spawn gets its glow flags sent right after the spawn packet
                try {
                    // Non-null only for a bare spawn packet with a targeted id; rewrite then
                    // returns that spawn unchanged and alters only metadata or bundle packets.
                    extraSpawnFlags = GlowMetadataRewriter.spawnFlags(msg, targets);
                    outMsg = GlowMetadataRewriter.rewrite(msg, targets);
                } catch (Throwable throwable) {
                    // Both results are dropped on failure, so the original packet is sent alone
                    // and never a partly rewritten pair.
                    throwable.printStackTrace();
                    outMsg = msg;
                    extraSpawnFlags = null;
                }
            }
        }

        super.write(ctx, outMsg, promise);
        if (extraSpawnFlags != null) {
            // A fresh promise is used here, so the caller's promise tracks only the main packet
            // and not this extra write.
            super.write(ctx, extraSpawnFlags, ctx.newPromise());
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            // Skipped entirely while the plugin is disabled; any other packet type passes straight
            // through.
            if (plugin.isEnabled() && msg instanceof PacketPlayInUseEntity) {
                // The value of field "b", cast to int, becomes the entity id in each event built
                // below.
                int id = (int) ReflectionUtil.getField(PacketPlayInUseEntity.class, "b", msg);
                ((PacketPlayInUseEntity) msg).a(new PacketPlayInUseEntity.c() {
                    @Override
                    public void a() {
                        // This overload carries no hand, so the event is given MAIN_HAND with the
                        // ATTACK kind.
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, id, AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK, AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND);
                        event.callEvent(plugin);
                    }

                    @Override
                    public void a(EnumHand enumHand) {
                        // FakeHand.valueOf throws IllegalArgumentException if no constant matches
                        // the hand's name.
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, id, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumHand.name()));
                        event.callEvent(plugin);
                    }

                    @Override
                    public void a(EnumHand enumHand, Vec3D vec3D) {
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, id, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT_AT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumHand.name()));
                        event.callEvent(plugin);
                    }
                });

            }
        } catch (Throwable throwable) {
            // Only printed, so the read still reaches the forwarding call below.
            throwable.printStackTrace();
        }
        // Forwarded whether or not an event was called, so server-side handling still receives the
        // packet.
        super.channelRead(ctx, msg);
    }
}
