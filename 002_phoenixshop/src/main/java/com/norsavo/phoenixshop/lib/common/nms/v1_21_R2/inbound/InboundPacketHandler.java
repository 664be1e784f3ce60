/*
 * Netty inbound handler that turns use-entity packets on a player's channel into
 * AsyncPlayerInteractFakeEntityEvent calls on the plugin. For each inbound message it checks that
 * the plugin is enabled and that the message is a PacketPlayInUseEntity. It then reads the entity
 * id by reflection and passes the packet a visitor whose three callbacks raise ATTACK, INTERACT or
 * INTERACT_AT events. The message is forwarded down the pipeline in every case, so the server
 * still handles it.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.inbound;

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


    /**
     * Public fixed name for this handler; nothing in this class reads it.
     */
    public static final String HANDLER_NAME = "phoenix_common_listener";
    private final ServerPlugin plugin;
    /**
     * Every event this handler raises names this player, whatever packet arrives.
     */
    private final Player player;

    public InboundPacketHandler(ServerPlugin plugin, Player player) {
        this.player = player;
        this.plugin = plugin;
    }

    @Override
    public void channelRead(ChannelHandlerContext channelHandlerContext, Object o) throws Exception {
        // The try covers the reflective read and event dispatch; any Throwable is only printed, so
        // a failure here cannot stop the packet from reaching the next handler.
        try {
            // When the plugin is disabled, no event is raised but the packet still passes through.
            if(plugin.isEnabled()) {
                if (o instanceof PacketPlayInUseEntity) {
                    // entity ID
                    final int entityId = (int) ReflectionUtil.getField(PacketPlayInUseEntity.class, "b", o);

                    ((PacketPlayInUseEntity) o).a(new PacketPlayInUseEntity.c() {
                        // Attack callback: it receives no hand argument, so the event always
                        // reports MAIN_HAND.
                        @Override
                        public void a() {
                            AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK, AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND);
                            event.callEvent(plugin);
                        }

                        @Override
                        public void a(EnumHand paramEnumHand) {
                            // FakeHand.valueOf needs a FakeHand constant with the same name as
                            // each EnumHand value; a name with no match throws
                            // IllegalArgumentException.
                            AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(paramEnumHand.name()));
                            event.callEvent(plugin);
                        }

                        @Override
                        public void a(EnumHand paramEnumHand, Vec3D paramVec3D) {
                            // The click position is dropped; this raises INTERACT_AT, apart from
                            // a plain interact.
                            AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT_AT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(paramEnumHand.name()));
                            event.callEvent(plugin);
                        }
                    });
                }
            }
        }catch (Throwable ex){
            ex.printStackTrace();
        }
        // Forwarding sits after the try and catch, so the use-entity packet is processed whether
        // or not an event was raised or failed.
        super.channelRead(channelHandlerContext, o);
    }
}
