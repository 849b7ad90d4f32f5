// Stand-in for Mojang's BufferBuilder: only what this mod calls.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;
import java.nio.ByteBuffer;
import org.jspecify.annotations.Nullable;

/** Writes vertices into memory in a format's layout; attributes the format lacks are skipped. */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder memory;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private final int start;
    private int vertices;
    private int vertexStart = -1;

    public BufferBuilder(ByteBufferBuilder memory, PrimitiveTopology topology, VertexFormat format) {
        this.memory = memory;
        this.topology = topology;
        this.format = format;
        this.start = memory.reserve(0).position();
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        ByteBuffer b = this.memory.reserve(this.format.getVertexSize());
        this.vertexStart = b.position();
        // Each vertex is zero-filled first, so an attribute never set reads as 0 and no
        // missing-element check is made, unlike the game, which throws an IllegalStateException
        // naming the missing elements when the next vertex starts or the mesh is built.
        b.put(new byte[this.format.getVertexSize()]);
        this.vertices++;
        VertexFormatElement pos = this.element("Position");
        if (pos != null) b.putFloat(this.vertexStart + pos.offset(), x).putFloat(this.vertexStart + pos.offset() + 4, y)
                .putFloat(this.vertexStart + pos.offset() + 8, z);
        return this;
    }

    private @Nullable VertexFormatElement element(String name) {
        if (this.vertexStart < 0) throw new IllegalStateException("Not building a vertex");
        return this.format.getElement(name);
    }

    private ByteBuffer buffer() {
        return this.memory.reserve(0);
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        VertexFormatElement e = this.element("Color");
        if (e != null) {
            int at = this.vertexStart + e.offset();
            this.buffer().put(at, (byte) r).put(at + 1, (byte) g).put(at + 2, (byte) b).put(at + 3, (byte) a);
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        return this.setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this.putFloats("UV0", u, v);
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this.putShorts("UV1", u, v);
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this.putShorts("UV2", u, v);
    }

    @Override
    public VertexConsumer setUv3(float u, float v) {
        return this.putFloats("UV3", u, v);
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        VertexFormatElement e = this.element("Normal");
        if (e != null) {
            int at = this.vertexStart + e.offset();
            // Components are not clamped: 2.0 gives (int) 254, stored as byte -2, whereas the game
            // clamps each component to -1..1 before scaling by 127.
            this.buffer().put(at, (byte) (x * 127.0F)).put(at + 1, (byte) (y * 127.0F)).put(at + 2, (byte) (z * 127.0F));
        }
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        return this.putFloats("LineWidth", width);
    }

    private VertexConsumer putFloats(String name, float... values) {
        VertexFormatElement e = this.element(name);
        if (e != null) {
            for (int i = 0; i < values.length; i++) this.buffer().putFloat(this.vertexStart + e.offset() + 4 * i, values[i]);
        }
        return this;
    }

    private VertexConsumer putShorts(String name, int... values) {
        VertexFormatElement e = this.element(name);
        if (e != null) {
            for (int i = 0; i < values.length; i++) this.buffer().putShort(this.vertexStart + e.offset() + 2 * i, (short) values[i]);
        }
        return this;
    }

    /** The mesh written so far, or null when no vertex was written. */
    public @Nullable MeshData build() {
        if (this.vertices == 0) return null;
        MeshData mesh = new MeshData(new MeshData.DrawState(this.format, this.vertices, this.topology),
                this.memory.take(this.start));
        this.vertices = 0;
        this.vertexStart = -1;
        return mesh;
    }
}
