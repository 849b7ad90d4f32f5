// Stand-in for Minecraft's ToastManager: only what this mod calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

/** The pop-up notices queued in the corner of the screen. */
public class ToastManager {
    private final List<Object> toasts = new ArrayList<>();

    public void clear() {
        this.toasts.clear();
    }
}
