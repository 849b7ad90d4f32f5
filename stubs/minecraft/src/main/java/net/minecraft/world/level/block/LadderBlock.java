// Stand-in for Minecraft's LadderBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class LadderBlock extends Block {
    public LadderBlock(Properties properties) {
        super(properties);
    }
}
