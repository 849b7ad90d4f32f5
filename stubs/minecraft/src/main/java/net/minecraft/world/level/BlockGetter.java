// Stand-in for Minecraft's BlockGetter: only what this mod calls.
package net.minecraft.world.level;

public class BlockGetter {
    public static class BlockStepVisitor {
    }
}
