// Stand-in for Minecraft's TurtleEggBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class TurtleEggBlock extends Block {
    public TurtleEggBlock(Properties properties) {
        super(properties);
    }
}
