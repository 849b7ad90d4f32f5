// Stand-in for Minecraft's Hoglin: only what this mod calls.
package net.minecraft.world.entity.monster.hoglin;

public class Hoglin {
}
