// Stand-in for Mojang's GpuFormat: only what this mod calls.
package com.mojang.renderpearl.api;

/** A texel format and its size in bytes. */
public enum GpuFormat {
    RGBA8_UNORM(4),
    D32_FLOAT(4);

    private final int blockSize;

    GpuFormat(int blockSize) {
        this.blockSize = blockSize;
    }

    public int blockSize() {
        return this.blockSize;
    }
}
