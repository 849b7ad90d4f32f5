// Stand-in for Minecraft's Wolf: only what this mod calls.
package net.minecraft.world.entity.animal.wolf;

public class Wolf {
}
