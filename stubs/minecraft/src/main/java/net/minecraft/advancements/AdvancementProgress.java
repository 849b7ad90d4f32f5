// Stand-in for Minecraft's AdvancementProgress: only what this mod calls.
package net.minecraft.advancements;

/** Whether a player has an advancement. */
public class AdvancementProgress {
    private boolean done;

    public boolean isDone() {
        return done;
    }

    public void grant() {
        done = true;
    }

    public void revoke() {
        done = false;
    }
}
