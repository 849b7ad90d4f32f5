// Stand-in for Minecraft's GrowingPlantBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class GrowingPlantBlock extends Block {
    public GrowingPlantBlock(Properties properties) {
        super(properties);
    }
}
