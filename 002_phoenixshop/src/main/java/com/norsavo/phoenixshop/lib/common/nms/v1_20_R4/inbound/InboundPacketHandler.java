/*
 * Turns a player's incoming entity-use packets into plugin events while passing every packet on
 * unchanged. An instance is built for one player and sits in that player's Netty channel pipeline.
 * When the plugin is enabled, each PacketPlayInUseEntity has its entity id read by reflection. The
 * packet is then handed a callback whose three a overloads each raise an
 * AsyncPlayerInteractFakeEntityEvent with a different FakeInteract kind. Errors are printed and
 * never stop the packet from reaching the next handler.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.inbound;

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
    /**
     * Every event raised by this handler carries this player, so one instance serves one player's
     * connection.
     */
    private final Player player;

    public InboundPacketHandler(ServerPlugin plugin, Player player) {
        this.player = player;
        this.plugin = plugin;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object obj) throws Exception {
        try {
            // While the plugin is disabled, packets pass straight through without raising any
            // events.
            if(plugin.isEnabled() && obj instanceof PacketPlayInUseEntity) {
                PacketPlayInUseEntity packet = (PacketPlayInUseEntity) obj;
                // The cast unboxes the reflected field, so it must hold an Integer; any other type
                // throws ClassCastException, which the catch below prints.
                int entityId = (int) ReflectionUtil.getField(PacketPlayInUseEntity.class, "a", packet);
                packet.a(new PacketPlayInUseEntity.c() {
                    @Override
                    public void a() {
                        // The no-argument overload has no hand parameter, so its ATTACK event is
                        // always reported as MAIN_HAND.
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK, AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND);
                        event.callEvent(plugin);
                    }

                    @Override
                    public void a(EnumHand hand) {
                        // FakeHand.valueOf needs a constant with the same name as the EnumHand
                        // value; a missing name throws IllegalArgumentException.
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(hand.name()));
                        event.callEvent(plugin);
                    }

                    @Override
                    public void a(EnumHand hand, Vec3D pos) {
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT_AT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(hand.name()));
                        event.callEvent(plugin);
                    }
                });
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        // This runs outside the try, so the packet still reaches the rest of the pipeline even
        // when reading it or raising an event fails.
        super.channelRead(ctx,obj);
    }

}
