// Stand-in for Minecraft's CeilingHangingSignBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class CeilingHangingSignBlock extends Block {
    public CeilingHangingSignBlock(Properties properties) {
        super(properties);
    }
}
