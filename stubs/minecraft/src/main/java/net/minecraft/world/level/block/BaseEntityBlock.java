// Stand-in for Minecraft's BaseEntityBlock: only what this mod calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public abstract class BaseEntityBlock extends Block implements EntityBlock {
    public BaseEntityBlock(Properties properties) {
        super(properties);
    }

    /** The codec each entity block supplies for itself. */
    protected abstract MapCodec<? extends BaseEntityBlock> codec();
}
