// Stand-in for Minecraft's WeepingVinesPlantBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class WeepingVinesPlantBlock extends GrowingPlantBlock {
    public WeepingVinesPlantBlock(Properties properties) {
        super(properties);
    }
}
