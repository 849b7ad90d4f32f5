// Stand-in for Mojang's GlRenderPass: only what this mod calls.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.commands.RenderPass;

/** A render pass of the OpenGL backend; its draws are set up by the encoder that opened it. */
public class GlRenderPass extends RenderPass {
    public GlRenderPass(String label) {
        super(label);
    }
}
