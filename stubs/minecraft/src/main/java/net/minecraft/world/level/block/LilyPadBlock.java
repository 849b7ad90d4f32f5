// Stand-in for Minecraft's LilyPadBlock: only what this mod calls.
package net.minecraft.world.level.block;


public class LilyPadBlock extends VegetationBlock {
    public LilyPadBlock(Properties properties) {
        super(properties);
    }
}
