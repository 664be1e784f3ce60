/*
 * Watches one player's incoming packets and turns each entity-use packet into an
 * AsyncPlayerInteractFakeEntityEvent fired through the plugin. The entity id is read from the
 * packet by reflection, and the packet's own callback picks the kind of use: attack, interact or
 * interact-at. Every packet, matched or not, is then passed on to the next handler unchanged, so
 * this handler only observes traffic. Events are raised on the thread running channelRead, before
 * later handlers see the packet.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.inbound;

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
      // The enabled check only skips event dispatch; a packet read while the plugin is disabled is
      // still forwarded below.
      if (plugin.isEnabled() && object instanceof PacketPlayInUseEntity) {
        // The id is read once, before the callback runs, so whichever callback fires uses the same
        // value.
        final int entityId = (int) ReflectionUtil.getField(PacketPlayInUseEntity.class, "b", object);

        ((PacketPlayInUseEntity) object).a(new PacketPlayInUseEntity.c() {
          // An attack carries no hand, so MAIN_HAND is reported for every attack.
          public void a() {
            final AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK, AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND);
            event.callEvent(plugin);
          }

          public void a(EnumHand enumHand) {
            // The hand is mapped by enum constant name; if FakeHand lacks that name, valueOf
            // throws and the catch below only prints it, so no event is fired.
            final AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumHand.name()));
            event.callEvent(plugin);
          }

          // Interact-at callback; the hit position is dropped, and it raises INTERACT_AT, apart
          // from a plain interact.
          public void a(EnumHand enumHand, Vec3D vec) {
            final AsyncPlayerInteractFakeEntityEvent event = new AsyncPlayerInteractFakeEntityEvent(player, entityId, AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT_AT, AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(enumHand.name()));
            event.callEvent(plugin);
          }
        });
      }
    } catch (Throwable e) {
      // Errors are printed rather than rethrown so that the packet still reaches the forward call
      // below.
      e.printStackTrace();
    }
    // This forward must run on every path; without it the server would never process the player's
    // packet.
    super.channelRead(context, object);
  }

}
