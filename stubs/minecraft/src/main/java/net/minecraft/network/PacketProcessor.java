// Stand-in for Minecraft's PacketProcessor: only what this mod calls.
package net.minecraft.network;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.network.protocol.Packet;

/** Packets waiting to be handled on one side's main thread. */
public class PacketProcessor {
    private record ListenerAndPacket<T extends PacketListener>(T listener, Packet<T> packet) {
        void handle() {
            // The packet is always handled here, even when its listener no longer accepts
            // messages; Minecraft skips such packets.
            packet.handle(listener);
        }
    }

    private final Thread runningThread;
    private final Queue<ListenerAndPacket<?>> packets = new ArrayDeque<>();
    private boolean closed;

    public PacketProcessor(Thread runningThread) {
        this.runningThread = runningThread;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == runningThread;
    }

    @SuppressWarnings("unchecked")
    public <T extends PacketListener> void scheduleIfPossible(T listener, Packet<?> packet) {
        synchronized (packets) {
            if (closed) throw new RejectedExecutionException("Server already shutting down");
            packets.add(new ListenerAndPacket<>(listener, (Packet<T>) packet));
        }
    }

    /** Handles every queued packet, oldest first. */
    public void processQueuedPackets() {
        while (true) {
            ListenerAndPacket<?> next;
            synchronized (packets) {
                next = packets.poll();
            }
            if (next == null) return;
            next.handle();
        }
    }

    public void close() {
        synchronized (packets) {
            closed = true;
        }
    }
}
