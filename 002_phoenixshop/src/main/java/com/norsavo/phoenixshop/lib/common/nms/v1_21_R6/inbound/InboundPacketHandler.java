/*
 * Watches every packet read from one player's connection and turns entity-use packets into
 * AsyncPlayerInteractFakeEntityEvent calls. The plugin must be enabled for this to happen. The
 * target entity id is read by reflection, and then an anonymous visitor is passed to the packet's
 * `a` method. Each overload of that visitor fires the event with ATTACK, INTERACT or INTERACT_AT.
 * Any failure is printed and swallowed, and the packet is always passed on down the pipeline
 * afterwards.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.inbound;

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
	public void channelRead(ChannelHandlerContext context, Object object) throws Exception {
		try {
			if (plugin.isEnabled() && object instanceof PacketPlayInUseEntity) {
				// The entity id comes from the packet field "b" by reflection. The cast unboxes
				// it, so a null or non-Integer value throws, and the catch below then skips the
				// event.
				int entityId = (Integer) ReflectionUtil.getField(PacketPlayInUseEntity.class, "b", object);

				((PacketPlayInUseEntity) object).a(new PacketPlayInUseEntity.c() {

					@Override
					public void a() {
						// The no-argument callback carries no hand, so an attack is always
						// reported as MAIN_HAND.
						AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK, AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND);
						event.callEvent(plugin);
					}

					@Override
					public void a(EnumHand hand) {
						// The hand is mapped by enum name. A constant that FakeHand lacks makes
						// valueOf throw IllegalArgumentException, which the outer catch absorbs.
						AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(hand.name()));
						event.callEvent(plugin);
					}

					@Override
					public void a(EnumHand hand, Vec3D vec) {
						AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT_AT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(hand.name()));
						event.callEvent(plugin);
					}

				});

			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// This runs after the try in every case, so the server still handles the packet; firing
		// the event does not stop it here.
		super.channelRead(context, object);
	}


}
