// Stand-in for Mojang's MeshData: only what this mod calls.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import java.nio.ByteBuffer;

/** Finished vertices and how to draw them. */
public class MeshData implements AutoCloseable {
    private final DrawState drawState;
    private final ByteBuffer vertexBuffer;

    public MeshData(DrawState drawState, ByteBuffer vertexBuffer) {
        this.drawState = drawState;
        this.vertexBuffer = vertexBuffer;
    }

    public DrawState drawState() {
        return this.drawState;
    }

    public ByteBuffer vertexBuffer() {
        return this.vertexBuffer;
    }

    @Override
    public void close() {
    }

    public record DrawState(VertexFormat format, int vertexCount, PrimitiveTopology topology) {
    }
}
