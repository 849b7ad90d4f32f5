// Stand-in for Mojang's Window: only what this mod calls.
package com.mojang.blaze3d.platform;

/** The game window: its size, GUI scale and whether it is minimised. No native window is opened, so its handle is SDL's for none (0). */
public final class Window {
    private final long handle;
    private int width;
    private int height;
    private int guiScale = 2;
    private boolean iconified;

    public Window(int width, int height) {
        this.handle = 0L;
        this.width = width;
        this.height = height;
    }

    public long handle() {
        return this.handle;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(this.width / (double) this.guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(this.height / (double) this.guiScale);
    }

    public boolean isIconified() {
        return this.iconified;
    }

}
