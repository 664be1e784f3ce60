/*
 * Watches one player's incoming network traffic for entity-use packets and turns each one into an
 * AsyncPlayerInteractFakeEntityEvent fired through the plugin. channelRead reads the entity id by
 * reflection, then hands usePacket.a an anonymous PacketPlayInUseEntity.c whose three a overloads
 * build ATTACK, INTERACT or INTERACT_AT events. Every packet is passed on down the pipeline
 * afterwards, whether or not an event fired.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.inbound;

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
    /**
     * Checked before any work and passed to callEvent; while the plugin is disabled no events
     * fire, but packets still pass through.
     */
    private final ServerPlugin plugin;
    /**
     * The player every event from this handler instance is attributed to.
     */
    private final Player player;

    public InboundPacketHandler(final ServerPlugin plugin, final Player player) {
        this.player = player;
        this.plugin = plugin;
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object packet) throws Exception {
        try {
            if (this.plugin.isEnabled() && packet instanceof final PacketPlayInUseEntity usePacket) {
                // Read before the callback so every a overload can capture it; field b is cast to
                // int, so a missing field or a null or non-Integer value throws and ends in the
                // catch below.
                final int entityId = (int)ReflectionUtil.getField(PacketPlayInUseEntity.class, "b", packet);
                usePacket.a(new PacketPlayInUseEntity.c() {

                    @Override
                    public void a() {
                    	AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(InboundPacketHandler.this.player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK, AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND);
                    	event.callEvent(InboundPacketHandler.this.plugin);
                    }

                    @Override
                    public void a(final EnumHand enumhand) {
                    	// FakeHand.valueOf(enumhand.name()) needs a FakeHand constant named like
                    	// each EnumHand value, otherwise it throws and no event is fired.
                    	final AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(InboundPacketHandler.this.player,
                    			entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumhand.name()));

                    	event.callEvent(InboundPacketHandler.this.plugin);
                    }

                    @Override
                    public void a(final EnumHand enumhand, final Vec3D vec3d) {
                    	final AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(InboundPacketHandler.this.player,
                    			entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT_AT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumhand.name()));

                    	event.callEvent(InboundPacketHandler.this.plugin);
                    }
                });
            }
        } catch (final Throwable t) {
            // A failure, such as in reflection or enum-name lookup, is only printed, so this
            // handler never swallows the packet.
            t.printStackTrace();
        }
        // Runs after the try/catch in every case so the server still receives the packet; any
        // event has already been fired on the channel's thread by then.
        super.channelRead(ctx, packet);
    }
}
