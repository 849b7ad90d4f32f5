// Stand-in for Minecraft's WaterAnimal: only what this mod calls.
package net.minecraft.world.entity.animal.fish;

public class WaterAnimal {
}
