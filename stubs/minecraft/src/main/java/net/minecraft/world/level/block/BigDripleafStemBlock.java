// Stand-in for Minecraft's BigDripleafStemBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class BigDripleafStemBlock extends Block {
    public BigDripleafStemBlock(Properties properties) {
        super(properties);
    }
}
