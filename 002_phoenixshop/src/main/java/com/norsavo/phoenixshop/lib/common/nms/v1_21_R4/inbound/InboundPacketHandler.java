/*
 * Watches packets read from one player's channel and, for each entity-use packet, fires an
 * AsyncPlayerInteractFakeEntityEvent for that player, then passes every packet on unchanged. A
 * callback object with three overloads is handed to the packet, and each overload builds the event
 * with its own interaction kind.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.inbound;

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
    public void channelRead(ChannelHandlerContext channelHandlerContext, Object o) throws Exception {

        try {

            // Inspection only runs while the plugin is enabled; other packets go straight to
            // forwarding.
            if (plugin.isEnabled() && o instanceof PacketPlayInUseEntity) {

                // The value is read once and passed to every event built below.
                int id =  (int) ReflectionUtil.getField(PacketPlayInUseEntity.class, "b", o);

                ((PacketPlayInUseEntity)o).a(new PacketPlayInUseEntity.c() {
                    @Override
                    public void a(EnumHand enumHand) {
                        // valueOf needs a FakeHand constant named exactly like the EnumHand value,
                        // otherwise it throws IllegalArgumentException.
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player,id, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumHand.name()));
                        event.callEvent(plugin);
                    }

                    @Override
                    public void a(EnumHand enumHand, Vec3D vec3D) {
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player,id, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT_AT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumHand.name()));
                        event.callEvent(plugin);
                    }

                    @Override
                    public void a() {
                        // No hand is supplied here, so attacks are always reported as MAIN_HAND.
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, id, AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK, AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND);
                        event.callEvent(plugin);
                    }
                });
            }

        } catch (Throwable throwable) {
            // Failures are printed rather than rethrown, so the packet still reaches forwarding.
            throwable.printStackTrace();
        }

        // This runs for every packet; without it the packet would never reach the rest of the
        // pipeline.
        super.channelRead(channelHandlerContext, o);
    }
}
