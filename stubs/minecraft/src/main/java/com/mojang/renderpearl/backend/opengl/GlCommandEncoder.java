// Stand-in for Mojang's GlCommandEncoder: only what this mod calls.
package com.mojang.renderpearl.backend.opengl;

import java.util.ArrayList;
import java.util.List;

import com.mojang.renderpearl.api.commands.CommandEncoder;

/** The OpenGL command encoder. No GL context exists here, so the passes whose draws were set up are recorded. */
public class GlCommandEncoder extends CommandEncoder {
    private final List<GlRenderPass> drawSetups = new ArrayList<>();

    /** Applies the pass's state before one of its draws; kept in the list of draw setups. */
    protected void setupDraw(GlRenderPass pass) {
        this.drawSetups.add(pass);
    }
}
