// Stand-in for Minecraft's Fluids: only what this mod calls.
package net.minecraft.world.level.material;

public class Fluids {
}
