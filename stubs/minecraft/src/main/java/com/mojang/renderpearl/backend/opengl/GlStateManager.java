// Stand-in for Mojang's GlStateManager: only what this mod calls.
package com.mojang.renderpearl.backend.opengl;

/** The GL calls the game routes through one place; no GL context exists here. */
public class GlStateManager {
    /** No shader program is ever linked here, so every uniform lookup misses (-1, as GL reports a miss). */
    public static int _glGetUniformLocation(int program, String name) {
        return -1;
    }
}
