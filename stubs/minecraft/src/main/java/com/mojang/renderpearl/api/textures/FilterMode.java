// Stand-in for Mojang's FilterMode: only what this mod calls.
package com.mojang.renderpearl.api.textures;

public class FilterMode {
}
