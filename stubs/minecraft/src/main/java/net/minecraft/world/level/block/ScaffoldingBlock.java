// Stand-in for Minecraft's ScaffoldingBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class ScaffoldingBlock extends Block {
    public ScaffoldingBlock(Properties properties) {
        super(properties);
    }
}
