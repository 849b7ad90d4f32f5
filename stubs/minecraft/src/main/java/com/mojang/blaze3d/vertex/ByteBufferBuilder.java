// Stand-in for Mojang's ByteBufferBuilder: only what this mod calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Growable native-order memory that vertex builders write into. */
public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) {
        this.buffer = ByteBuffer.allocate(capacity).order(ByteOrder.nativeOrder());
    }

    /** Makes room for the given number of bytes more and returns the buffer positioned at the write point. */
    ByteBuffer reserve(int bytes) {
        if (this.buffer.remaining() < bytes) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(this.buffer.capacity() * 2, this.buffer.position() + bytes))
                    .order(ByteOrder.nativeOrder());
            this.buffer.flip();
            bigger.put(this.buffer);
            this.buffer = bigger;
        }
        return this.buffer;
    }

    /** Hands out what was written from start on, and rewinds so the memory is reused. */
    ByteBuffer take(int start) {
        ByteBuffer out = ByteBuffer.allocate(this.buffer.position() - start).order(ByteOrder.nativeOrder());
        out.put(this.buffer.duplicate().position(start).limit(this.buffer.position())).flip();
        this.buffer.position(start);
        return out;
    }

    @Override
    public void close() {
        this.buffer.clear();
    }
}
