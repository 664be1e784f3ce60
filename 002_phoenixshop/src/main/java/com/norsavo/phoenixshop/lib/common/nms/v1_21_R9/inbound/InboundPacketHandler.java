/*
 * Watches one player's incoming network packets for entity-use actions and reports each one as an
 * AsyncPlayerInteractFakeEntityEvent, then passes the packet on unchanged. channelRead reads the
 * target entity id first. It then lets the packet's own dispatch pick one of three callbacks:
 * attack, interact, or interact at a position. Each callback builds the event from the player and
 * plugin held in the constructor. The handler never consumes or alters a packet; errors in event
 * handling are printed and the packet still continues down the pipeline.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.inbound;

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
            // While the plugin is disabled, no events are fired, but packets are still forwarded
            // below.
            if (plugin.isEnabled() && msg instanceof PacketPlayInUseEntity) {
                // The entity id is read once by reflection from the packet's field named "b",
                // before dispatch, so all three callbacks share the same value.
                int entityId = (int) ReflectionUtil.getField(PacketPlayInUseEntity.class, "b", msg);

                ((PacketPlayInUseEntity) msg).a(new PacketPlayInUseEntity.c() {
                    // attack
                    @Override
                    public void a() {
                        // The attack callback has no hand argument, so attacks are always reported
                        // as MAIN_HAND.
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK, AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND);
                        // This runs inside channelRead on the Netty event-loop thread, not the
                        // main server thread, so listeners are called asynchronously.
                        event.callEvent(plugin);
                    }

                    // interact
                    @Override
                    public void a(EnumHand hand) {
                        // The hand is mapped by constant name, so FakeHand needs a constant with
                        // the same name as each EnumHand value, or valueOf throws and the event is
                        // lost.
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(hand.name()));
                        event.callEvent(plugin);
                    }

                    // interact at position
                    @Override
                    public void a(EnumHand hand, Vec3D position) {
                        // The click position is dropped; position-based interactions are reported
                        // as INTERACT_AT, apart from plain interactions.
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT_AT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(hand.name()));
                        event.callEvent(plugin);
                    }
                });
            }
        } catch (Throwable t) {
            // Any failure, including a failed field read or an unknown hand name, is only printed,
            // so the packet below is never dropped.
            t.printStackTrace();
        }

        // Called on every path so the server still processes the packet after the event has fired.
        super.channelRead(ctx, msg);
    }
}
