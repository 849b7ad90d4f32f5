// Stand-in for Minecraft's Connection: only what this mod calls.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/**
 * One side of a network connection, as a netty handler: packets sent go out through its channel
 * (an in-memory channel keeps them in its outbound queue); packets received go to its listener.
 */
public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private final PacketFlow receiving;
    private Channel channel;
    private PacketListener packetListener;
    private DisconnectionDetails disconnectionDetails;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    public PacketFlow getReceiving() {
        return receiving;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        channel = ctx.channel();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Packet<?> packet) {
        // A packet that arrives before any listener is set is silently dropped in this stub,
        // unlike Minecraft, which throws.
        if (packetListener != null) handle(packet, packetListener);
    }

    @SuppressWarnings("unchecked")
    private static <T extends PacketListener> void handle(Packet<T> packet, PacketListener listener) {
        packet.handle((T) listener);
    }

    public void setListener(PacketListener listener) {
        this.packetListener = listener;
    }

    public PacketListener getPacketListener() {
        return packetListener;
    }

    public Channel channel() {
        return channel;
    }

    public boolean isConnected() {
        return channel != null && channel.isOpen();
    }

    public void send(Packet<?> packet) {
        send(packet, null, true);
    }

    public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {
        // While not connected, the packet is dropped in this stub, unlike Minecraft, which queues
        // it and sends it once connected.
        if (!isConnected()) return;
        var future = flush ? channel.writeAndFlush(packet) : channel.write(packet);
        if (listener != null) future.addListener(listener);
    }

    public void disconnect(Component reason) {
        disconnect(new DisconnectionDetails(reason));
    }

    public void disconnect(DisconnectionDetails details) {
        disconnectionDetails = details;
        if (channel != null) channel.close();
    }

    public DisconnectionDetails getDisconnectionDetails() {
        return disconnectionDetails;
    }
}
