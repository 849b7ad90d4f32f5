// Stand-in for Minecraft's CocoaBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class CocoaBlock extends Block {
    public CocoaBlock(Properties properties) {
        super(properties);
    }
}
