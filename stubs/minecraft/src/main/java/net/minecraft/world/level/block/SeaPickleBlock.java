// Stand-in for Minecraft's SeaPickleBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class SeaPickleBlock extends Block {
    public SeaPickleBlock(Properties properties) {
        super(properties);
    }
}
