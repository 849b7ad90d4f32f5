// Stand-in for Mojang's GlConst: only what this mod calls.
package com.mojang.renderpearl.backend.opengl;

public class GlConst {
}
