// Stand-in for Mojang's SamplerCache: only what this mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import java.util.HashMap;
import java.util.Map;

/** One sampler per distinct setting, made on first request. */
public class SamplerCache {
    private final Map<GpuSampler, GpuSampler> samplers = new HashMap<>();

    public GpuSampler getSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter,
            FilterMode magFilter, boolean useMipmaps) {
        GpuSampler key = new GpuSampler(addressModeU, addressModeV, minFilter, magFilter, useMipmaps);
        return this.samplers.computeIfAbsent(key, k -> k);
    }
}
