/*
 * Sits in a player's network pipeline as a duplex handler. Inbound entity-use packets become
 * plugin events, and outbound packets for this viewer pass through GlowMetadataRewriter.
 * channelRead reads the entity id by reflection and hands the packet a callback whose three
 * methods map to ATTACK, INTERACT and INTERACT_AT events. write looks up this viewer's targets in
 * GlowOverrides, swaps in the rewritten packet and, after a target's spawn packet, writes one
 * extra flags packet. Errors inside the try blocks are printed, and the packet is forwarded as
 * received.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.inbound;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.AsyncPlayerInteractFakeEntityEvent;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.glow.GlowOverrides;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.outbound.GlowMetadataRewriter;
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
 * Listens to packets on the player's channel pipeline.
 * Intercepts entity interact packets and fires them as fake entity interact events,
 * and rewrites outbound metadata for glow overrides.
 */
public class InboundPacketHandler extends ChannelDuplexHandler {


    public static final String HANDLER_NAME = "phoenix_common_listener";

    private final ServerPlugin plugin;

    private final Player player;
    /**
     * Cached at construction and used as the key for GlowOverrides.targets on each outbound
     * candidate packet.
     */
    private final UUID viewerId;


    public InboundPacketHandler(ServerPlugin plugin, Player player) {

        this.player = player;
        this.viewerId = player.getUniqueId();
        this.plugin = plugin;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            // While the plugin is disabled, inbound packets pass on without events.
            if (plugin.isEnabled()) {
                if (msg instanceof PacketPlayInUseEntity) {
                    // The id comes from field b by reflection and is captured as a local, so every
                    // callback reports the same id.
                    int entityId = (int) ReflectionUtil.getField(PacketPlayInUseEntity.class, "b", msg);
                    ((PacketPlayInUseEntity) msg).a(new PacketPlayInUseEntity.c() {
                        @Override
                        public void a() {
                            // This callback has no hand argument, so MAIN_HAND is used.
                            AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(
                                    player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK,
                                    AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND
                            );
                            event.callEvent(plugin);
                        }

                        @Override
                        public void a(EnumHand enumhand) {
                            // The hand maps by constant name, so FakeHand needs a constant for
                            // each EnumHand name, or valueOf throws.
                            AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(
                                    player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT,
                                    AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumhand.name())
                            );
                            event.callEvent(plugin);
                        }

                        @Override
                        public void a(EnumHand enumhand, Vec3D vec3d) {
                            // Same as the plain interact, except the type is INTERACT_AT; the
                            // vector is not passed on.
                            AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(
                                    player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT_AT,
                                    AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumhand.name())
                            );
                            event.callEvent(plugin);
                        }

                    });
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Outside the try, so the packet reaches the next handler even when event handling failed.
        super.channelRead(ctx, msg);
    }

    /**
     * Rewrites outbound metadata packets so the glow targets of this viewer are
     * shown glowing, without touching the entity's real metadata. Spawn packets
     * of a target are followed by an extra flags packet.
     *
     * <p>If the rewrite throws, the error is printed and the original packet is
     * sent unchanged.</p>
     */
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        Object out = msg;
        PacketPlayOutEntityMetadata spawnFlags = null;
        if (GlowMetadataRewriter.isCandidate(msg)) {
            // A null set means this viewer has no overrides, and the packet goes out as received.
            Set<Integer> targets = GlowOverrides.get().targets(viewerId);
            if (targets != null) {
                try {
                    // For a bundle this returns null, because spawns inside a bundle get their
                    // extra packet from the bundle rewrite instead.
                    spawnFlags = GlowMetadataRewriter.spawnFlags(msg, targets);
                    out = GlowMetadataRewriter.rewrite(msg, targets);
                } catch (Throwable e) {
                    e.printStackTrace();
                    // Both results are reset so a half-finished rewrite never goes out.
                    out = msg;
                    spawnFlags = null;
                }
            }
        }
        super.write(ctx, out, promise);
        if (spawnFlags != null) {
            // Written after the spawn packet so the client already knows the entity. It gets its
            // own promise, so the caller's promise tracks only the original packet.
            super.write(ctx, spawnFlags, ctx.newPromise());
        }
    }
}
