// Stand-in for Minecraft's Cat: only what this mod calls.
package net.minecraft.world.entity.animal.feline;

public class Cat {
}
