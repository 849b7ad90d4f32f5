// Stand-in for Mojang's GlStateManager: only what this mod calls.
package com.mojang.renderpearl.backend.opengl;

public class GlStateManager {
}
