// Stand-in for Mojang's RenderPass: only what this mod calls.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import java.util.LinkedHashMap;
import java.util.Map;

/** One render pass: its label and the uniforms bound to it. */
public class RenderPass implements AutoCloseable {
    private final String label;
    private final Map<String, GpuBufferSlice> uniforms = new LinkedHashMap<>();

    public RenderPass(String label) {
        this.label = label;
    }

    public void setUniform(String name, GpuBufferSlice value) {
        this.uniforms.put(name, value);
    }

    @Override
    public void close() {
    }
}
