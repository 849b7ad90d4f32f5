// Stand-in for Mojang's GpuTextureView: only what this mod calls.
package com.mojang.renderpearl.api.textures;

/** A view of a texture's mip levels. */
public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private boolean closed;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    @Override
    public void close() {
        this.closed = true;
    }
}
