// Stand-in for Minecraft's Shulker: only what this mod calls.
package net.minecraft.world.entity.monster;

public class Shulker {
}
