// Stand-in for Minecraft's ProjectionMatrixBuffer: only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/** A uniform buffer holding one projection matrix, rewritten when the matrix changes. */
public class ProjectionMatrixBuffer implements AutoCloseable {
    private static final int SIZE = 16 * Float.BYTES;
    private final String label;
    private @Nullable GpuBuffer buffer;
    private final Matrix4f last = new Matrix4f();

    public ProjectionMatrixBuffer(String label) {
        this.label = label;
    }

    public GpuBufferSlice getBuffer(Matrix4f matrix) {
        // Minecraft's allocates one buffer up front and rewrites it on every call; this stub makes
        // a new buffer only when the matrix changes.
        if (this.buffer == null || !this.last.equals(matrix)) {
            if (this.buffer != null) this.buffer.close();
            ByteBuffer data = ByteBuffer.allocateDirect(SIZE).order(ByteOrder.nativeOrder());
            matrix.get(data);
            this.buffer = RenderSystem.getDevice().createBuffer(() -> this.label, GpuBuffer.USAGE_UNIFORM, data);
            this.last.set(matrix);
        }
        return this.buffer.slice(0L, SIZE);
    }

    @Override
    public void close() {
        if (this.buffer != null) this.buffer.close();
        this.buffer = null;
    }
}
