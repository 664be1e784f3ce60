/*
 * Listens on one player's Netty channel for PacketPlayInUseEntity packets and turns each into an
 * AsyncPlayerInteractFakeEntityEvent that is fired through the plugin. The packet is handed an
 * anonymous PacketPlayInUseEntity.c through packet.a, and the callback it invokes picks ATTACK,
 * INTERACT or INTERACT_AT. Nothing here runs once the plugin is disabled. Every message, matched
 * or not, still continues down the pipeline.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.inbound;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.AsyncPlayerInteractFakeEntityEvent;
import com.norsavo.phoenixshop.lib.common.utils.utility.ReflectionUtil;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.world.EnumHand;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.entity.Player;

public class InboundPacketHandler extends ChannelInboundHandlerAdapter {
    public static final String HANDLER_NAME = "phoenix_common_listener";

    private final ServerPlugin plugin;
    private final Player player;

    public InboundPacketHandler(ServerPlugin plugin, Player player) {
        this.player = player;
        this.plugin = plugin;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            // The pattern match binds the packet for the packet.a call below, and the enabled
            // check keeps events from firing after the plugin has been disabled.
            if (plugin.isEnabled() && msg instanceof PacketPlayInUseEntity packet) {
                // The int is read by reflection from the private field "b" before dispatch, so all
                // three callbacks can capture the same effectively final value as the event's
                // entity id.
                int entityId = ReflectionUtil.getField(PacketPlayInUseEntity.class, "b", msg);

                packet.a(new PacketPlayInUseEntity.c() {
                    // LEFT CLICK INTERACTION EVENT
                    @Override
                    public void a() {
                        // This callback receives no hand, so the event is always reported as
                        // MAIN_HAND.
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(
                                player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK, AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND);
                        event.callEvent(plugin);
                    }

                    // RIGHT CLICK INTERACTION EVENT
                    @Override
                    public void a(EnumHand hand) {
                        // FakeHand.valueOf needs a constant with exactly the same name as the
                        // EnumHand value, or it throws IllegalArgumentException.
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(
                                player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(hand.name()));
                        event.callEvent(plugin);

                    }

                    @Override
                    public void a(EnumHand enumHand, Vec3D vec3D) {
                        // The Vec3D position is not passed to the event. Only the hand and the
                        // INTERACT_AT kind are passed.
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(
                                player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT_AT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumHand.name()));
                        event.callEvent(plugin);
                    }
                });
            }
        } catch (Throwable t) {
            // Catching Throwable keeps a failed read or event from stopping the handler, so the
            // packet below is still passed on.
            t.printStackTrace();
        }

        // This sits outside the try so that every inbound message reaches the next handler and the
        // server.
        super.channelRead(ctx, msg);
    }

}
