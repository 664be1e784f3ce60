// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.NetworkManager), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

/**
 * The server's connection of one player (Spigot name NetworkManager; Mojang Connection). Its
 * channel (field {@code k}) is a real Netty channel with no socket behind it: the connection sits
 * in its pipeline as "packet_handler", where the packets read from the player end, and what is
 * sent to the player leaves the pipeline in order and is handed on to the player it goes to.
 */
public class NetworkManager extends ChannelInboundHandlerAdapter {
    /** The channel. */
    public Channel k;
    private final Consumer<Object> delivered;

    /**
     * A connection whose sent packets, once through the pipeline, go to {@code delivered}.
     */
    public NetworkManager(Consumer<Object> delivered) {
        this.delivered = delivered;
        EmbeddedChannel channel = new EmbeddedChannel();
        channel.pipeline().addLast("packet_handler", this);
        this.k = channel;
    }

    /**
     * Sends the packet through the pipeline, then hands on what left it.
     */
    public synchronized void send(Packet<?> packet) {
        k.writeAndFlush(packet);
        for (Object sent = ((EmbeddedChannel) k).readOutbound(); sent != null; sent = ((EmbeddedChannel) k).readOutbound())
            delivered.accept(sent);
    }

    /**
     * Runs the work handed to the channel's event loop, as the server does on each tick.
     */
    public synchronized void tick() {
        ((EmbeddedChannel) k).runPendingTasks();
    }

    /**
     * The end of the inbound path: the server's own handling of player packets, which the stand-in
     * has none of.
     */
    @Override
    public void channelRead(ChannelHandlerContext context, Object packet) {
    }
}
