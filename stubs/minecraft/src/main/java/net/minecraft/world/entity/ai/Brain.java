// Stand-in for Minecraft's Brain: only what this mod calls.
package net.minecraft.world.entity.ai;

public class Brain<T> {
}
