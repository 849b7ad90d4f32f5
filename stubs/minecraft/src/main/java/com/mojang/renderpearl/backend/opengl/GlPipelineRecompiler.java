// Stand-in for Mojang's GlPipelineRecompiler: only what this mod calls.
package com.mojang.renderpearl.backend.opengl;

import java.util.HashMap;
import java.util.Map;

import com.mojang.renderpearl.api.pipeline.ShaderType;

/** Compiles the pipelines' shaders, each once per label and stage. */
public class GlPipelineRecompiler {
    private final Map<String, GlShaderModule> compiled = new HashMap<>();

    /** Compiles the source into a module (no GL here: the module keeps the source) and caches it. */
    public GlShaderModule compileShader(String label, ShaderType type, String glsl) {
        GlShaderModule module = new GlShaderModule(label, type, glsl);
        this.compiled.put(label + "/" + type, module);
        return module;
    }
}
