// Stand-in for Minecraft's Slime: only what this mod calls.
package net.minecraft.world.entity.monster.cubemob;

public class Slime {
}
