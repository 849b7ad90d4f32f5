// Stand-in for Minecraft's BossEvent: only what this mod calls.
package net.minecraft.world;

public class BossEvent {
    public static class BossBarColor {
    }
    public static class BossBarOverlay {
    }
}
