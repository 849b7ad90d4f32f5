// Stand-in for Mojang's CommandEncoder: only what this mod calls.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/** Records passes and copies; there is no GPU, so a copy finishes at once. */
public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTarget, Optional<Vector4f> clearColor,
            @Nullable GpuTextureView depthTarget, OptionalDouble clearDepth) {
        return new RenderPass(label.get());
    }

    /** Textures keep no texels here, so the buffer is left as is; the callback runs when the copy is done. */
    public void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable callback,
            int mipLevel) {
        callback.run();
    }
}
