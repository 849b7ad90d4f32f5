// Stand-in for Minecraft's Chicken: only what this mod calls.
package net.minecraft.world.entity.animal.chicken;

public class Chicken {
}
