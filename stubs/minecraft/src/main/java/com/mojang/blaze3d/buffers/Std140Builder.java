// Stand-in for Mojang's Std140Builder: only what this mod calls.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import org.joml.Vector4fc;

/** Writes values into a buffer with std140 alignment: floats on 4 bytes, vec4s on 16. */
public class Std140Builder {
    private final ByteBuffer buffer;
    private final int start;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer;
        this.start = buffer.position();
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    private void align(int alignment) {
        int offset = this.buffer.position() - this.start;
        int pad = (alignment - offset % alignment) % alignment;
        this.buffer.position(this.buffer.position() + pad);
    }

    public Std140Builder putFloat(float value) {
        this.align(4);
        this.buffer.putFloat(value);
        return this;
    }

    public Std140Builder putVec4(Vector4fc value) {
        this.align(16);
        this.buffer.putFloat(value.x()).putFloat(value.y()).putFloat(value.z()).putFloat(value.w());
        return this;
    }
}
