// Stand-in for Minecraft's AbstractTexture: only what this mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import org.jspecify.annotations.Nullable;

/** A texture known to the texture manager: its GPU handles, if any, and its sampler. */
public abstract class AbstractTexture implements AutoCloseable {
    protected @Nullable GpuTexture texture;
    protected @Nullable GpuTextureView textureView;
    protected @Nullable GpuSampler sampler;

    @Override
    public void close() {
        if (this.textureView != null) this.textureView.close();
        if (this.texture != null) this.texture.close();
        this.textureView = null;
        this.texture = null;
    }
}
