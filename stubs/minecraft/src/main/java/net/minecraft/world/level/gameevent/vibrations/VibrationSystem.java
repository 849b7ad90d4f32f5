// Stand-in for Minecraft's VibrationSystem: only what this mod calls.
package net.minecraft.world.level.gameevent.vibrations;

public class VibrationSystem {
    public static class Listener {
    }
}
