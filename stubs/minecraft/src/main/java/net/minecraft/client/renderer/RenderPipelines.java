// Stand-in for Minecraft's RenderPipelines: only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("pipeline/gui_textured");
    public static final RenderPipeline VIGNETTE = new RenderPipeline("pipeline/vignette");
}
