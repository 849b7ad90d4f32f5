// Stand-in for Minecraft's SmallDripleafBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class SmallDripleafBlock extends Block {
    public SmallDripleafBlock(Properties properties) {
        super(properties);
    }
}
