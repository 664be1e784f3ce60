/*
 * Watches each inbound message on one player's network channel and turns entity-use packets into
 * AsyncPlayerInteractFakeEntityEvent calls before passing the message on. channelRead reads an int
 * from the packet's field "b" by reflection. It then hands the packet an anonymous callback whose
 * three overloads each build and fire an event for that player with a different interaction kind.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.inbound;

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
            // Events are raised only while the plugin is enabled; other messages, and every
            // message once the plugin is disabled, go straight to forwarding.
            if (plugin.isEnabled() && msg instanceof PacketPlayInUseEntity) {
                // Read before the callback is built so each overload can capture it as the event's
                // entity id.
                int entityId = (int) ReflectionUtil.getField(PacketPlayInUseEntity.class, "b", msg);

                ((PacketPlayInUseEntity) msg).a(new PacketPlayInUseEntity.c() {
                    @Override
                    public void a() {
                        // This overload receives no hand, so the event is recorded as an attack
                        // with the main hand.
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(
                                player,
                                entityId,
                                AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK,
                                AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND);

                        event.callEvent(plugin);
                    }

                    @Override
                    public void a(EnumHand paramEnumHand) {
                        // FakeHand.valueOf throws unless FakeHand has a constant with the same
                        // name as the packet's hand; the three-argument overload below does the
                        // same.
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(
                                player,
                                entityId,
                                AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT,
                                AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(paramEnumHand.name()));

                        event.callEvent(plugin);
                    }

                    @Override
                    public void a(EnumHand paramEnumHand, Vec3D paramVec3D) {
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(
                                player,
                                entityId,
                                AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT_AT,
                                AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(paramEnumHand.name())
                        );

                        event.callEvent(plugin);
                    }
                });
            }
        } catch (Throwable error) {
            // Any failure while reading the field or firing an event is only printed.
            error.printStackTrace();
        }
        // Sits after the try, so the message reaches the next handler whether an event was raised,
        // skipped or failed.
        super.channelRead(ctx, msg);
    }
}
