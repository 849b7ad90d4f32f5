// Stand-in for Minecraft's Creaking: only what this mod calls.
package net.minecraft.world.entity.monster.creaking;

public class Creaking {
}
