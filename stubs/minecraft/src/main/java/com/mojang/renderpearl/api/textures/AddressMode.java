// Stand-in for Mojang's AddressMode: only what this mod calls.
package com.mojang.renderpearl.api.textures;

public enum AddressMode {
    REPEAT,
    CLAMP_TO_EDGE
}
