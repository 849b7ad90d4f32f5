// Stand-in for Minecraft's HoglinAi: only what this mod calls.
package net.minecraft.world.entity.monster.hoglin;

public class HoglinAi {
}
