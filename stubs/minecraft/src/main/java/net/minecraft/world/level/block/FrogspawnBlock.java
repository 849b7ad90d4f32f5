// Stand-in for Minecraft's FrogspawnBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class FrogspawnBlock extends Block {
    public FrogspawnBlock(Properties properties) {
        super(properties);
    }
}
