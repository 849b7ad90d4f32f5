// Stand-in for Mojang's GlShaderModule: only what this mod calls.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.pipeline.ShaderType;

/** A compiled shader: with no GL here, it keeps the label, stage and source it was compiled from. */
public record GlShaderModule(String label, ShaderType type, String source) {
}
