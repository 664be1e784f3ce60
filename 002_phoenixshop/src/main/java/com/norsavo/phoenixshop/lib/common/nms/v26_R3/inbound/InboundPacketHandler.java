/*
 * Watches one player's inbound network packets, turning each interact or attack packet aimed at an
 * entity id into an AsyncPlayerInteractFakeEntityEvent fired through the plugin. The event is only
 * built while the plugin reports itself enabled. Any error raised while reading the packet or
 * firing the event is printed and swallowed. Every message, matched or not, is then passed on
 * unchanged to the next handler, so the server still sees it.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.inbound;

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
     * Public name for this handler, kept as a constant.
     */
    public static final String HANDLER_NAME = "phoenix_common_listener";

    private final ServerPlugin plugin;
    /**
     * The player whose connection this handler reads; every event it fires carries this player.
     */
    private final Player player;

    public InboundPacketHandler(ServerPlugin plugin, Player player) {
        this.player = player;
        this.plugin = plugin;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            AsyncPlayerInteractFakeEntityEvent interactFakeEntityEvent = null;

            // Both branches test isEnabled, so nothing is fired once the plugin is disabled, yet
            // packets keep flowing.
            if (plugin.isEnabled()
                    && msg instanceof ServerboundInteractPacket) {
                ServerboundInteractPacket packet = (ServerboundInteractPacket) msg;

                int entityId = packet.entityId();
                InteractionHand hand = packet.hand();

                // An interact packet without a hand is treated as an attack
                if (hand == null) {
                    interactFakeEntityEvent = new AsyncPlayerInteractFakeEntityEvent(player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK, AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND);
                } else {
                    // The hand is mapped by enum name, so FakeHand needs a constant for each
                    // InteractionHand name; a missing one throws IllegalArgumentException, which
                    // the catch below prints.
                    interactFakeEntityEvent = new AsyncPlayerInteractFakeEntityEvent(player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(hand.name()));
                }

                interactFakeEntityEvent.callEvent(plugin);
            } else if (plugin.isEnabled() && msg instanceof ServerboundAttackPacket) {
                ServerboundAttackPacket packet = (ServerboundAttackPacket) msg;

                int entityId = packet.entityId();
                interactFakeEntityEvent = new AsyncPlayerInteractFakeEntityEvent(player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK, AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND);
                interactFakeEntityEvent.callEvent(plugin);
            }

        } catch (Throwable error) {
            // Errors are only printed so that one bad packet cannot stop the forwarding below.
            error.printStackTrace();
        }

        // Kept outside the try so the message reaches the rest of the pipeline even when event
        // handling failed.
        super.channelRead(ctx, msg);
    }
}
