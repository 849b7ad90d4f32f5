// Stand-in for Mojang's GpuSampler: only what this mod calls.
package com.mojang.renderpearl.api.textures;

public class GpuSampler {
}
