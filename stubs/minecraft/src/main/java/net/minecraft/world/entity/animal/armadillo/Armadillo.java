// Stand-in for Minecraft's Armadillo: only what this mod calls.
package net.minecraft.world.entity.animal.armadillo;

public class Armadillo {
}
