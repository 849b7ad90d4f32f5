// Stand-in for Minecraft's ValueOutput: only what this mod calls.
package net.minecraft.world.level.storage;

public class ValueOutput {
    public static class ValueOutputList {
    }
}
