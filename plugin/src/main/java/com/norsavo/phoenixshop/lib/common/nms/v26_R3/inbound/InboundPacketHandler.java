/*
 * Turns a viewer's inbound entity interaction packets into AsyncPlayerInteractFakeEntityEvent
 * calls and adds glow overrides to that viewer's outbound entity packets, from one Netty handler
 * bound to a single player. channelRead fires the event on the Netty thread, then always forwards
 * the packet. write asks GlowOverrides for the viewer's overridden entity ids, lets
 * GlowMetadataRewriter swap the packet, and may send an extra flags packet right after it. Any
 * failure in either direction is printed and the original packet goes on unchanged.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.inbound;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.AsyncPlayerInteractFakeEntityEvent;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.glow.GlowOverrides;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.outbound.GlowMetadataRewriter;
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

/**
 * Reads inbound interaction packets and rewrites outbound entity metadata through one shared channel pair.
 */
public class InboundPacketHandler extends ChannelDuplexHandler {

    /**
     * Key under which this handler sits in the player's Netty pipeline, since pipelines look up
     * and remove handlers by name.
     */
    public static final String HANDLER_NAME = "phoenix_common_listener";

    private final ServerPlugin plugin;
    private final Player player;
    /**
     * Taken once at construction so that each outbound write can look up overrides without going
     * back to the Player object.
     */
    private final UUID viewerId;

    public InboundPacketHandler(ServerPlugin plugin, Player player) {
        this.player = player;
        this.viewerId = player.getUniqueId();
        this.plugin = plugin;
    }

    @Override
    public void channelRead(ChannelHandlerContext channelHandlerContext, Object packet) throws Exception {
        try {
            // The event is called on the Netty I/O thread, not the main server thread, and only
            // while the plugin is enabled.
            if (plugin.isEnabled() && packet instanceof ServerboundInteractPacket interactPacket) {
                int entityId = interactPacket.entityId();
                InteractionHand hand = interactPacket.hand();

                AsyncPlayerInteractFakeEntityEvent event;

                // An interact packet with no hand is reported as an attack with the main hand, the
                // same shape the ServerboundAttackPacket branch below produces.
                if (hand == null) {
                    event = new AsyncPlayerInteractFakeEntityEvent(
                            player,
                            entityId,
                            AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK,
                            AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND
                    );
                } else {
                    // FakeHand.valueOf needs a constant whose name matches the InteractionHand
                    // name; if none matches, it throws IllegalArgumentException, which the catch
                    // below prints.
                    event = new AsyncPlayerInteractFakeEntityEvent(
                            player,
                            entityId,
                            AsyncPlayerInteractFakeEntityEvent.FakeInteract.INTERACT,
                            AsyncPlayerInteractFakeEntityEvent.FakeHand.valueOf(hand.name())
                    );
                }

                event.callEvent(plugin);
            } else if (plugin.isEnabled() && packet instanceof ServerboundAttackPacket attackPacket) {
                new AsyncPlayerInteractFakeEntityEvent(
                        player,
                        attackPacket.entityId(),
                        AsyncPlayerInteractFakeEntityEvent.FakeInteract.ATTACK,
                        AsyncPlayerInteractFakeEntityEvent.FakeHand.MAIN_HAND
                ).callEvent(plugin);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Outside the try, so the packet reaches the server even when building or calling the
        // event throws.
        super.channelRead(channelHandlerContext, packet);
    }

    @Override
    public void write(ChannelHandlerContext context, Object msg, ChannelPromise promise) throws Exception {
        Object outboundPacket = msg;
        ClientboundSetEntityDataPacket spawnFlagsPacket = null;
        if (GlowMetadataRewriter.isCandidate(msg)) {
            Set<Integer> glowingEntities = GlowOverrides.get().targets(viewerId);
            // A null set means this viewer has no overrides, and the packet is written untouched.
            if (glowingEntities != null) {
                try {
                    spawnFlagsPacket = GlowMetadataRewriter.spawnFlags(msg, glowingEntities);
                    outboundPacket = GlowMetadataRewriter.rewrite(msg, glowingEntities);
                } catch (Throwable t) {
                    t.printStackTrace();
                    // On any error both results are dropped, so the client gets the original
                    // packet and no extra flags packet.
                    outboundPacket = msg;
                    spawnFlagsPacket = null;
                }
            }
        }

        super.write(context, outboundPacket, promise);
        if (spawnFlagsPacket != null) {
            // Sent after the spawn packet, so the flags target an entity the client has just been
            // told about; it gets a fresh promise, leaving the caller's promise tied only to the
            // original write.
            super.write(context, spawnFlagsPacket, context.newPromise());
        }
    }
}
