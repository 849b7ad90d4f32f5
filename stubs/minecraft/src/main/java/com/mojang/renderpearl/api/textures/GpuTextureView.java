// Stand-in for Mojang's GpuTextureView: only what this mod calls.
package com.mojang.renderpearl.api.textures;

public class GpuTextureView {
}
