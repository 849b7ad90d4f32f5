// Stand-in for Minecraft's Piglin: only what this mod calls.
package net.minecraft.world.entity.monster.piglin;

public class Piglin {
}
