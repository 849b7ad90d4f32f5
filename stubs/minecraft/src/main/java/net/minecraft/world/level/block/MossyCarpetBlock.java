// Stand-in for Minecraft's MossyCarpetBlock: only what this mod calls.
package net.minecraft.world.level.block;


public class MossyCarpetBlock extends Block {
    public MossyCarpetBlock(Properties properties) {
        super(properties);
    }
}
