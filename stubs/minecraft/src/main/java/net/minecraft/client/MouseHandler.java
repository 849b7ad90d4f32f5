// Stand-in for Minecraft's MouseHandler: only what this mod calls.
package net.minecraft.client;

/** Mouse input: a scroll goes to the open screen, or is kept as the wheel's pending turn in play. */
public class MouseHandler {
    private final Minecraft minecraft;
    private double accumulatedScrollX;
    private double accumulatedScrollY;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void onScroll(long window, double xoffset, double yoffset) {
        if (window != this.minecraft.getWindow().handle()) return;
        if (this.minecraft.gui.screen() != null) {
            this.minecraft.gui.screen().mouseScrolled(0.0, 0.0, xoffset, yoffset);
            return;
        }
        this.accumulatedScrollX += xoffset;
        this.accumulatedScrollY += yoffset;
    }
}
