// Stand-in for Minecraft's CaveVinesPlantBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class CaveVinesPlantBlock extends GrowingPlantBlock {
    public CaveVinesPlantBlock(Properties properties) {
        super(properties);
    }
}
