// Stand-in for Mojang's GpuBuffer: only what this mod calls.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A buffer on the device, held here as plain memory. */
public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_MAP_READ = 1;
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_UNIFORM = 128;
    private final String label;
    private final int usage;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(String label, int usage, ByteBuffer data) {
        this.label = label;
        this.usage = usage;
        this.data = data.order(ByteOrder.nativeOrder());
    }

    public long size() {
        return this.data.capacity();
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || offset + length > this.size()) throw new IllegalArgumentException("Slice outside buffer " + this.label);
        return new GpuBufferSlice(this, offset, length);
    }

    /** The whole buffer's memory, readable (and writable when asked) until the view is closed. */
    public GpuBufferSlice.MappedView map(boolean read, boolean write) {
        if (this.closed) throw new IllegalStateException("Buffer " + this.label + " is closed");
        ByteBuffer view = this.data.duplicate().order(ByteOrder.nativeOrder());
        return new GpuBufferSlice.MappedView(write ? view : view.asReadOnlyBuffer().order(ByteOrder.nativeOrder()));
    }

    @Override
    public void close() {
        this.closed = true;
    }
}
