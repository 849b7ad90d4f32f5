// Stand-in for Sodium's GLDrawContext: only what this mod calls.
package net.caffeinemc.mods.sodium.client.gpu.device.context;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import org.jspecify.annotations.Nullable;

/** The pass and pipeline draws go to, from setContext until endDraw. */
public class GLDrawContext {
    private @Nullable RenderPass pass;
    private @Nullable RenderPipeline pipeline;

    public void setContext(RenderPass pass, RenderPipeline pipeline) {
        this.pass = pass;
        this.pipeline = pipeline;
    }

    public void endDraw() {
        this.pass = null;
        this.pipeline = null;
    }
}
