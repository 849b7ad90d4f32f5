// Stand-in for Mojang's RenderTarget: only what this mod calls.
package com.mojang.blaze3d.pipeline;

/** A framebuffer: its size in pixels. Nothing is allocated on a GPU. */
public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
