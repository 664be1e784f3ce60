/*
 * Netty inbound handler bound to one player that turns incoming PacketPlayInUseEntity messages
 * into AsyncPlayerInteractFakeEntityEvent calls on the plugin. For each read it checks that the
 * plugin is enabled and the message has that type, reads the entity id by reflection, then hands
 * the packet a callback. The callback's three overloads each raise the event with a different
 * interaction kind and hand. Every message, matching or not, is then passed on down the pipeline.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.inbound;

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
     * Fixed at construction; every event this handler raises names this player, so one instance
     * serves one connection.
     */
    private final Player player;

    public InboundPacketHandler(ServerPlugin plugin, Player player) {
        this.player = player;
        this.plugin = plugin;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object packet) throws Exception {

        try {

            if (plugin.isEnabled() && packet instanceof PacketPlayInUseEntity) {
                // The id is read from the packet's field named "b" by reflection and cast to int;
                // a failed read or cast lands in the catch below and no event fires.
                int entityId = (int) ReflectionUtil.getField(PacketPlayInUseEntity.class, "b", packet);
                ((PacketPlayInUseEntity) packet).a(new PacketPlayInUseEntity.c() {
                    @Override
                    public void a() {
                        // No hand reaches this overload, so attacks are always reported as the
                        // main hand.
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId,AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK, AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND);
                        event.callEvent(plugin);
                    }

                    @Override
                    public void a(EnumHand enumhand) {
                        // The hand is mapped by enum constant name; a name missing from FakeHand
                        // throws IllegalArgumentException, which the outer catch prints.
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player,entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumhand.name()));
                        event.callEvent(plugin);
                    }

                    @Override
                    public void a(EnumHand enumhand, Vec3D vec3d) {
                        AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId,AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT_AT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumhand.name()));
                        event.callEvent(plugin);
                    }

                });

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Sits outside the try so the packet always continues along the pipeline even when
        // building or raising an event failed; without this call the player's packets would stop
        // here.
        super.channelRead(ctx, packet);
    }

}
