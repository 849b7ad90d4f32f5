// Stand-in for Minecraft's WeepingVinesBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class WeepingVinesBlock extends GrowingPlantBlock {
    public WeepingVinesBlock(Properties properties) {
        super(properties);
    }
}
