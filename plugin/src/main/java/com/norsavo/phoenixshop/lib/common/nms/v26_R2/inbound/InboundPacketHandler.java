/*
 * Netty duplex handler bound to one player's connection. Incoming interact and attack packets are
 * turned into an AsyncPlayerInteractFakeEntityEvent carrying the player, entity id, action and
 * hand, and are then forwarded unchanged. Outgoing entity-data, add-entity and bundle packets pass
 * through GlowMetadataRewriter with this viewer's glow targets from GlowOverrides. Failures on
 * either side are printed, and the original packet goes through.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.inbound;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.AsyncPlayerInteractFakeEntityEvent;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.glow.GlowOverrides;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.outbound.GlowMetadataRewriter;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ServerboundAttackPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.world.InteractionHand;

import org.bukkit.entity.Player;

public class InboundPacketHandler extends ChannelDuplexHandler {

    public static final String HANDLER_NAME = "phoenix_common_listener";

    private final Player player;
    /**
     * Key for the glow target lookup on each outgoing packet.
     */
    private final UUID viewerId;
    private final ServerPlugin plugin;

    public InboundPacketHandler(ServerPlugin plugin, Player player) {
        this.player = player;
        this.viewerId = player.getUniqueId();
        this.plugin = plugin;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object packetObj) throws Exception {
        try {
            if (plugin.isEnabled() && packetObj instanceof ServerboundInteractPacket packet) {
                int id = packet.entityId();
                InteractionHand hand = packet.hand();
                AsyncPlayerInteractFakeEntityEvent event;
                // A null hand counts as a main-hand attack. Otherwise valueOf needs a FakeHand
                // constant named like the hand, and a mismatch throws into the catch below.
                if (hand == null) {
                    event = new AsyncPlayerInteractFakeEntityEvent(
                            player, id,
                            AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK,
                            AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND);
                } else {
                    event = new AsyncPlayerInteractFakeEntityEvent(
                            player, id,
                            AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT,
                            AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(hand.name()));
                }
                event.callEvent(plugin);

            } else if (plugin.isEnabled() && packetObj instanceof ServerboundAttackPacket packet) {
                new AsyncPlayerInteractFakeEntityEvent(
                        player, packet.entityId(),
                        AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK,
                        AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND).callEvent(plugin);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // This sits outside the try, so every inbound packet reaches the next handler even if
        // building or firing the event fails.
        super.channelRead(ctx, packetObj);
    }

    /** {@link GlowOverrides}: reescribe los flags de metadata (Y sintetiza el spawn-flags). */
    @Override
    public void write(ChannelHandlerContext ctx, Object packetObj, ChannelPromise promise) throws Exception {
        Object toSend = packetObj;
        ClientboundSetEntityDataPacket spawnFlags = null;
        if (GlowMetadataRewriter.isCandidate(packetObj)) {
            Set<Integer> targets = GlowOverrides.get().targets(viewerId);
            // Null means no targets for this viewer, so the packet is written untouched.
            if (targets != null) {
                try {
                    // With targets {42}, rewrite returns an add-entity for id 42 unchanged, while
                    // spawnFlags yields a flags packet holding 1 << 6 = 64. Bundles get such
                    // packets inside the bundle instead.
                    spawnFlags = GlowMetadataRewriter.spawnFlags(packetObj, targets);
                    toSend = GlowMetadataRewriter.rewrite(packetObj, targets);
                } catch (Throwable t) {
                    t.printStackTrace();
                    // Both are reset, so a rewrite failure after spawnFlags succeeded sends no
                    // extra packet.
                    toSend = packetObj;
                    spawnFlags = null;
                }
            }
        }
        super.write(ctx, toSend, promise);
        if (spawnFlags != null) {
            // This is sent after the spawn so the client already knows the entity. It gets its own
            // promise, which leaves the caller's promise tracking only the main packet.
            super.write(ctx, spawnFlags, ctx.newPromise());
        }
    }

}
