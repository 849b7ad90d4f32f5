// Stand-in for Minecraft's CaveVinesBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class CaveVinesBlock extends GrowingPlantBlock {
    public CaveVinesBlock(Properties properties) {
        super(properties);
    }
}
