/*
 * Turns each player's clicks and hits on fake, packet-only entities into plugin events. One
 * instance sits in a single player's Netty pipeline and watches serverbound interact and attack
 * packets. From each one it builds an AsyncPlayerInteractFakeEntityEvent with the raw entity id,
 * the interaction kind and the hand, and fires it through the plugin on the network thread. Every
 * packet, matched or not, is then passed on down the pipeline unchanged.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.inbound;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.AsyncPlayerInteractFakeEntityEvent;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import net.minecraft.network.protocol.game.ServerboundAttackPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.world.InteractionHand;

import org.bukkit.entity.Player;

/**
 * An implementation of a Netty Channel Handler to listen to all incoming packets
 */
public class InboundPacketHandler extends ChannelInboundHandlerAdapter {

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
            // Both branches test isEnabled, so while the plugin is disabled, packets pass straight
            // through with no event.
            if(plugin.isEnabled() && object instanceof ServerboundInteractPacket serverboundInteractPacket) {
                int entityId = serverboundInteractPacket.entityId();
                InteractionHand hand = serverboundInteractPacket.hand();
                AsyncPlayerInteractFakeEntityEvent event;

                if(hand == null) {
                    // An interact packet without a hand is treated as an attack with the main hand
                    event = new AsyncPlayerInteractFakeEntityEvent(player, entityId,
                            AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK,
                            AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND
                    );
                } else {
                    // The hand is mapped by enum name, so FakeHand must have constants named like
                    // InteractionHand's (for example MAIN_HAND). A missing name throws
                    // IllegalArgumentException, which the catch below absorbs: no event fires, but
                    // the packet is still forwarded.
                    event = new AsyncPlayerInteractFakeEntityEvent(player, entityId,
                            AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT,
                            AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(hand.name())
                    );
                }

                event.callEvent(plugin);
            } else if(plugin.isEnabled() && object instanceof ServerboundAttackPacket serverboundAttackPacket) {
                new AsyncPlayerInteractFakeEntityEvent(player, serverboundAttackPacket.entityId(),
                        AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK,
                        AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND
                ).callEvent(plugin);
            }
        } catch (Throwable t) {
            // Catching Throwable keeps any failure in building or handling the event from stopping
            // the packet from reaching the server.
            t.printStackTrace();
        }

        // Outside the try, so forwarding happens whether an event fired, failed or was skipped.
        // Without this call, every packet on this player's channel would be swallowed.
        super.channelRead(context, object);
    }
}
