// Stand-in for Minecraft's TripWireHookBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class TripWireHookBlock extends Block {
    public TripWireHookBlock(Properties properties) {
        super(properties);
    }
}
