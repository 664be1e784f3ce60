/*
 * Attaches to a single player's Netty pipeline in both directions. Each incoming use-entity packet
 * is turned into an AsyncPlayerInteractFakeEntityEvent of kind ATTACK, INTERACT or INTERACT_AT,
 * then passed on unchanged. Outgoing metadata, spawn and bundle packets are rewritten by
 * GlowMetadataRewriter when GlowOverrides returns a non-null id set for this viewer. Any error
 * during dispatch or rewriting is printed and the original packet continues. A spawn of a targeted
 * entity is trailed by a separate flags packet.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.inbound;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.AsyncPlayerInteractFakeEntityEvent;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.glow.GlowOverrides;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.outbound.GlowMetadataRewriter;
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

    private final Player player;
    /**
     * Captured at construction so writes query GlowOverrides by UUID directly.
     */
    private final UUID viewerId;
    private final ServerPlugin plugin;

    public InboundPacketHandler(ServerPlugin plugin, Player player) {
        this.player = player;
        this.viewerId = player.getUniqueId();
        this.plugin = plugin;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            if (plugin.isEnabled() && msg instanceof PacketPlayInUseEntity) {
                // Read reflectively from the field named "b" ahead of the callback, so every
                // override below shares this one id.
                int id = (int) ReflectionUtil.getField(PacketPlayInUseEntity.class, "b", msg);
                ((PacketPlayInUseEntity) msg).a(new PacketPlayInUseEntity.c() {
                    @Override
                    public void a() {
                        // No hand arrives in this override, so the event is fixed to MAIN_HAND.
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(
                                player, id, AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK, AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND);
                        event.callEvent(plugin);
                    }

                    @Override
                    public void a(EnumHand enumHand) {
                        // FakeHand.valueOf requires a constant spelled exactly like the hand's
                        // name; otherwise IllegalArgumentException is thrown and caught below.
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(
                                player, id, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT,
                                AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumHand.name()));
                        event.callEvent(plugin);
                    }

                    @Override
                    public void a(EnumHand enumHand, Vec3D vec3D) {
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(
                                player, id, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT_AT,
                                AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumHand.name())
                        );
                        event.callEvent(plugin);
                    }
                });
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Outside the try, so the packet always continues to the server even when dispatch throws;
        // events fired above cannot stop it.
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, io.netty.channel.ChannelPromise promise) throws Exception {
        Object out = msg;
        PacketPlayOutEntityMetadata companion = null;

        if (GlowMetadataRewriter.isCandidate(msg)) {
            Set<Integer> glowIds = GlowOverrides.get().targets(this.viewerId);

            // A null set means no overrides for this viewer, so the packet goes out as is.
            if (glowIds != null) {
                try {
                    // For a targeted spawn, spawnFlags returns the extra flags packet and rewrite
                    // leaves the spawn as is; for metadata or bundles only rewrite changes
                    // anything.
                    companion = GlowMetadataRewriter.spawnFlags(msg, glowIds);
                    out = GlowMetadataRewriter.rewrite(msg, glowIds);
                } catch (Throwable t) {
                    t.printStackTrace();
                    // Both revert together so no half-rewritten packet is sent.
                    out = msg; companion = null;
                }
            }
        }

        super.write(ctx, out, promise);

        // Sent after the main packet so the entity exists on the client before its flags arrive,
        // using a new promise so the caller's promise reflects only the first write.
        if (companion != null) {
            super.write(ctx, companion, ctx.newPromise());
        }
    }
}
