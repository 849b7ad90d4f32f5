// Stand-in for Mojang's GpuBufferSlice: only what this mod calls.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

/** A range of a buffer. */
public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    /** Mapped memory of a buffer. */
    public static class MappedView implements AutoCloseable {
        private final ByteBuffer data;

        public MappedView(ByteBuffer data) {
            this.data = data;
        }

        public ByteBuffer data() {
            return this.data;
        }

        @Override
        public void close() {
        }
    }
}
