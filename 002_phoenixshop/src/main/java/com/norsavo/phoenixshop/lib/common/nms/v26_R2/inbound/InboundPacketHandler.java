/*
 * Watches each packet that one player's client sends. Entity interact and attack packets become
 * AsyncPlayerInteractFakeEntityEvent calls through the plugin, and every packet is still passed on
 * unchanged afterwards. The handler is bound to a single Player at construction, so each player's
 * channel needs its own instance. Events fire on the network thread. Any throwable raised while
 * building or calling an event is printed and swallowed, so a failing listener does not stop the
 * packet from reaching the next handler.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.inbound;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.AsyncPlayerInteractFakeEntityEvent;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import net.minecraft.network.protocol.game.ServerboundAttackPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.world.InteractionHand;

import org.bukkit.entity.Player;

public class InboundPacketHandler extends ChannelInboundHandlerAdapter {
    /**
     * Fixed name offered for registering this handler in a channel pipeline.
     */
    public static final String HANDLER_NAME = "phoenix_common_listener";
    private final ServerPlugin plugin;
    private final Player player;

    public InboundPacketHandler(ServerPlugin plugin, Player player) {
        this.player = player;
        this.plugin = plugin;
    }

    @Override
    public void channelRead(ChannelHandlerContext context, Object object) throws Exception {
        try {
            // The enabled check is repeated in each branch. While the plugin is disabled, no event
            // is fired, but the packet is still forwarded below.
            if (plugin.isEnabled() && object instanceof ServerboundInteractPacket) {
                final ServerboundInteractPacket packet = (ServerboundInteractPacket) object;
                final int entityId = packet.entityId();
                final InteractionHand hand = packet.hand();
                final AsyncPlayerInteractFakeEntityEvent event;

                // A null hand is reported as an attack with the main hand. Otherwise the game
                // hand's constant name is looked up in FakeHand. If that name is missing there,
                // valueOf throws, and the catch below absorbs it, so no event fires for that
                // packet.
                if (hand == null) {
                    event = new AsyncPlayerInteractFakeEntityEvent(
                            player,
                            entityId,
                            AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK,
                            AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND
                    );
                } else {
                    event = new AsyncPlayerInteractFakeEntityEvent(
                            player,
                            entityId,
                            AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT,
                            AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(hand.name())
                    );
                }

                event.callEvent(plugin);
            } else if (plugin.isEnabled() && object instanceof ServerboundAttackPacket) {
                final ServerboundAttackPacket packet = (ServerboundAttackPacket) object;
                final int entityId = packet.entityId();
                final AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player,
                        entityId,
                        AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK,
                        AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND);

                event.callEvent(plugin);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Forwarding sits outside the try, so the packet continues down the pipeline whether event
        // handling succeeded or threw.
        super.channelRead(context, object);
    }
}
