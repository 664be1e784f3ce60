/*
 * Netty duplex handler installed for one player, which watches both directions of that player's
 * connection. Inbound use-entity packets are decoded into an AsyncPlayerInteractFakeEntityEvent
 * carrying the clicked entity id, action kind and hand. Outbound metadata, spawn and bundle
 * packets are passed through GlowMetadataRewriter with this viewer's glow target set, and a spawn
 * packet of a target is followed by a separate glow flags packet. Every packet is forwarded even
 * when this handling throws.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.inbound;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.AsyncPlayerInteractFakeEntityEvent;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.glow.GlowOverrides;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.outbound.GlowMetadataRewriter;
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
     * Cached at construction and used as the key for looking up this viewer's glow targets on
     * every outgoing candidate packet.
     */
    private final UUID viewerId;

    public InboundPacketHandler(ServerPlugin plugin, Player player) {
        this.player = player;
        this.viewerId = player.getUniqueId();
        this.plugin = plugin;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object packet) throws Exception {
        try {
            if (plugin.isEnabled() && packet instanceof PacketPlayInUseEntity) {
                // The entity id is read reflectively from field "b" before dispatch so that each
                // of the three callbacks below can capture it.
                int entityID = (int) ReflectionUtil.getField(PacketPlayInUseEntity.class, "b", packet);

                ((PacketPlayInUseEntity) packet).a(new PacketPlayInUseEntity.c() {
                    // The no-argument callback becomes an ATTACK with MAIN_HAND. The hand-taking
                    // callbacks map the hand by enum constant name, so valueOf throws if the names
                    // differ, and the catch below absorbs that.
                    @Override
                    public void a() {
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityID, AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK, AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND);
                        event.callEvent(plugin);
                    }

                    @Override
                    public void a(EnumHand itemInHand) {
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityID, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(itemInHand.name()));
                        event.callEvent(plugin);
                    }

                    @Override
                    public void a(EnumHand itemInHand, Vec3D vector) {
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityID, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT_AT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(itemInHand.name()));
                        event.callEvent(plugin);
                    }
                });
            }
        } catch (Throwable t) {
            // Failures are only printed, so the read below still forwards the packet.
            t.printStackTrace();
        }
        super.channelRead(ctx, packet);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object packet, ChannelPromise promise) throws Exception {
        Object outgoing = packet;
        PacketPlayOutEntityMetadata spawnFlags = null;
        if (GlowMetadataRewriter.isCandidate(packet)) {
            Set<Integer> targets = GlowOverrides.get().targets(viewerId);
            // A null set means the viewer has no overrides, and the packet goes out unchanged.
            if (targets != null) {
                try {
                    spawnFlags = GlowMetadataRewriter.spawnFlags(packet, targets);
                    outgoing = GlowMetadataRewriter.rewrite(packet, targets);
                } catch (Throwable t) {
                    t.printStackTrace();
                    // On any failure both values are reset, so the original packet is sent with no
                    // extra flags packet.
                    outgoing = packet;
                    spawnFlags = null;
                }
            }
        }

        super.write(ctx, outgoing, promise);
        if (spawnFlags != null) {
            // The flags packet follows the spawn packet it refers to and gets its own promise, so
            // the caller's promise tracks only the original write.
            super.write(ctx, spawnFlags, ctx.newPromise());
        }
    }
}
