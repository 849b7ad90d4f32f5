// Stand-in for Minecraft's WeepingVinesPlantBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class WeepingVinesPlantBlock {
}
