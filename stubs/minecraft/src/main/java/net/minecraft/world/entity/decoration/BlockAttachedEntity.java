// Stand-in for Minecraft's BlockAttachedEntity: only what this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's, never drops itself when no longer attached.
 */
public class BlockAttachedEntity extends Entity {
    protected BlockPos pos;

    protected BlockAttachedEntity(EntityType<? extends BlockAttachedEntity> type, Level level) {
        super(type, level);
    }

    public BlockPos getPos() {
        return pos;
    }
}
