// Stand-in for Mojang's GpuSampler: only what this mod calls.
package com.mojang.renderpearl.api.textures;

/** How a texture is sampled. */
public record GpuSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter, FilterMode magFilter,
        boolean useMipmaps) {
}
