// Stand-in for Mojang's FilterMode: only what this mod calls.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
