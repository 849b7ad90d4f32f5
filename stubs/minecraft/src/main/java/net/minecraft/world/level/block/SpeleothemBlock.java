// Stand-in for Minecraft's SpeleothemBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class SpeleothemBlock extends Block {
    public SpeleothemBlock(Properties properties) {
        super(properties);
    }
}
