/*
 * Sits in a player's Netty channel as a duplex handler. Inbound use-entity packets become
 * AsyncPlayerInteractFakeEntityEvent calls, and outbound candidates go through
 * GlowMetadataRewriter with this viewer's glow targets. Both directions forward the message,
 * rewritten or not, to the next handler. Errors from this logic are printed instead of thrown, so
 * a failure in it does not stop the packet.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.inbound;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.AsyncPlayerInteractFakeEntityEvent;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.glow.GlowOverrides;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.outbound.GlowMetadataRewriter;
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
     * Cached at construction so write can look up targets by UUID without touching the Player.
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
            // Runs on the channel's event-loop thread for each inbound message; only use-entity
            // packets are examined, and only while the plugin is enabled.
            if (plugin.isEnabled() && msg instanceof PacketPlayInUseEntity) {
                // The entity id is read by reflection from the packet's private field "b", once,
                // and captured by all three callbacks.
                int entityId = (int) ReflectionUtil.getField(PacketPlayInUseEntity.class, "b", msg);
                ((PacketPlayInUseEntity) msg).a(new PacketPlayInUseEntity.c() {

                    // Whichever a(...) overload the packet invokes decides the event kind; the
                    // no-argument one is reported as ATTACK with the main hand.
                    @Override
                    public void a() {
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(
                                player,
                                entityId,
                                AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK,
                                AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND);
                        event.callEvent(plugin);
                    }

                    @Override
                    public void a(EnumHand enumHand) {
                        // FakeHand.valueOf maps by enum name, so FakeHand needs a constant named
                        // like each EnumHand value; otherwise it throws and the outer catch prints
                        // the error.
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(
                                player,
                                entityId,
                                AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT,
                                AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumHand.name()));
                        event.callEvent(plugin);

                    }

                    @Override
                    public void a(EnumHand enumhand, Vec3D vec3d) {
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(
                                player,
                                entityId,
                                AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT_AT,
                                AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumhand.name()));
                        event.callEvent(plugin);
                    }
                });
            }
        } catch (Throwable e) {
            // Swallowed so the inbound packet still reaches the next handler.
            e.printStackTrace();
        }

        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        Object out = msg;
        PacketPlayOutEntityMetadata extraFlags = null;
        if (GlowMetadataRewriter.isCandidate(msg)) {
            // A null target set means no glow overrides for this viewer, and the message is
            // written untouched.
            Set<Integer> targets = GlowOverrides.get().targets(viewerId);
            if (targets != null) {
                try {
                    // spawnFlags runs before rewrite on the same msg; if either throws, both
                    // results are reset so the original goes out with no extra flags.
                    extraFlags = GlowMetadataRewriter.spawnFlags(msg, targets);
                    out = GlowMetadataRewriter.rewrite(msg, targets);
                } catch (Throwable e) {
                    e.printStackTrace();
                    out = msg;
                    extraFlags = null;
                }
            }
        }
        // The main packet is written first, so a spawn reaches the client before the flags packet
        // that follows it.
        super.write(ctx, out, promise);
        // Has its own promise so a failure here can't abort `out`.
        if (extraFlags != null) {
            super.write(ctx, extraFlags, ctx.newPromise());
        }
    }
}
