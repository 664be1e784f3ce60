/*
 * Watches each inbound packet on one player's Netty channel and turns entity-use packets into
 * AsyncPlayerInteractFakeEntityEvent calls for that player. channelRead reads the entity id by
 * reflection. It then hands the packet an anonymous callback whose three overloads build an
 * ATTACK, INTERACT or INTERACT_AT event and fire it through the plugin. Every packet, handled or
 * not, is then passed to the next pipeline handler, so this handler never drops traffic.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.inbound;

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
     * The player this channel belongs to; every event reports this player rather than anything
     * read from the packet.
     */
    private final Player player;

    public InboundPacketHandler(ServerPlugin plugin, Player player) {
        this.player = player;
        this.plugin = plugin;
    }

    /**
     * Runs on the channel's Netty event loop rather than the server main thread, so the events
     * fired here are raised off the main thread.
     */
    @Override
    public void channelRead(final ChannelHandlerContext context, final Object object) throws Exception {
        try {
            // While the plugin is disabled no events are built, but the packet is still forwarded
            // below.
            if (plugin.isEnabled()) {
                if (object instanceof PacketPlayInUseEntity packet) {
                    // The reflected field value is cast to Integer and captured by all three
                    // callbacks; if the lookup or cast fails, the catch below prints it and the
                    // packet still goes on.
                    int entityId = (Integer) ReflectionUtil.getField(PacketPlayInUseEntity.class, "b", packet);
                    packet.a(new PacketPlayInUseEntity.c() {
                        // ATTACK carries no hand, so MAIN_HAND is always reported for it.
                        @Override
                        public void a() {
                            AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(
                                    player,
                                    entityId,
                                    AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK,
                                    AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND);
                            event.callEvent(plugin);
                        }

                        @Override
                        public void a(EnumHand hand) {
                            // FakeHand.valueOf needs a constant with the same name as the EnumHand
                            // value; an unmatched name makes valueOf throw
                            // IllegalArgumentException.
                            AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(
                                    player,
                                    entityId,
                                    AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT,
                                    AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(hand.name())
                            );
                            event.callEvent(plugin);
                        }

                        @Override
                        public void a(EnumHand hand, Vec3D vec3d) {
                            // Same hand mapping as INTERACT; the Vec3D position is not passed on
                            // to the event.
                            AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(
                                    player,
                                    entityId,
                                    AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT_AT,
                                    AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(hand.name())
                            );
                            event.callEvent(plugin);
                        }
                    });
                }
            }
        } catch (Throwable t) {
            // Any Throwable, errors included, is only printed so that the forwarding call below is
            // always reached.
            t.printStackTrace();
        }
        // Forwards the packet to the next handler in every case; without this call, later handlers
        // in the pipeline would never receive it.
        super.channelRead(context, object);
    }
}
