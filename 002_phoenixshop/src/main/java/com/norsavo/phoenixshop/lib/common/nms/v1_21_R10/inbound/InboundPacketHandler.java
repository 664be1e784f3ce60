/*
 * A Netty inbound handler for one player's connection turns each entity-use packet into an
 * AsyncPlayerInteractFakeEntityEvent, then passes every message on down the pipeline. For a
 * use-entity packet, it reads an integer id by reflection. It then hands the packet an anonymous
 * callback object whose three overloads map to ATTACK, INTERACT and INTERACT_AT. The handler keeps
 * only the plugin and the player it was built with. Events are raised from inside channelRead, on
 * whichever Netty thread serves the channel.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.inbound;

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
     * This is a public constant, so code that adds, finds or removes this handler in a pipeline
     * can share one name.
     */
    public static final String HANDLER_NAME = "phoenix_common_listener";
    private final ServerPlugin plugin;
    private final Player player;

    public InboundPacketHandler(final ServerPlugin plugin, Player player) {
        this.player = player;
        this.plugin = plugin;
    }

    /**
     * This runs for every inbound message. Packets are inspected only while the plugin is enabled.
     * Any Throwable from the inspection is printed and dropped, so the forwarding call after the
     * try still runs.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object packet) throws Exception {
        try {
            if (plugin.isEnabled() && packet instanceof PacketPlayInUseEntity) {
                // The value of the field named b is read through ReflectionUtil and cast to int
                // once, before the packet is visited. All three callbacks below therefore report
                // the same id.
                int entityId = (int) ReflectionUtil.getField(PacketPlayInUseEntity.class, "b", packet);
                PacketPlayInUseEntity packetUseEntity = (PacketPlayInUseEntity) packet;
                // The packet is given this anonymous object. Its three overloads each build an
                // event that differs in FakeInteract and in how the hand is chosen.
                packetUseEntity.a(new PacketPlayInUseEntity.c() {
                    @Override
                    public void a() {
                        // The no-argument callback is reported as ATTACK. It receives no hand, so
                        // the event is fixed to MAIN_HAND.
                        AsyncPlayerInteractFakeEntityEvent apiEvent = new AsyncPlayerInteractFakeEntityEvent(
                                player,
                                entityId,
                                AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK,
                                AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND
                        );
                        apiEvent.callEvent(plugin);
                    }

                    @Override
                    public void a(EnumHand enumHand) {
                        // The hand is converted by its enum constant name, so EnumHand and
                        // FakeHand must share constant names.
                        AsyncPlayerInteractFakeEntityEvent apiEvent = new AsyncPlayerInteractFakeEntityEvent(
                                player,
                                entityId,
                                AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT,
                                AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumHand.name())
                        );
                        apiEvent.callEvent(plugin);
                    }

                    @Override
                    public void a(EnumHand enumHand, Vec3D vec3D) {
                        // This behaves like the single-hand overload but is reported as
                        // INTERACT_AT. The Vec3D argument is not carried into the event.
                        AsyncPlayerInteractFakeEntityEvent apiEvent = new AsyncPlayerInteractFakeEntityEvent(
                                player,
                                entityId,
                                AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT_AT,
                                AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumHand.name())
                        );
                        apiEvent.callEvent(plugin);
                    }
                });

            }
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // This sits outside the try, so the packet continues through the pipeline even when
        // building or firing the event throws.
        super.channelRead(ctx, packet);
    }
}
