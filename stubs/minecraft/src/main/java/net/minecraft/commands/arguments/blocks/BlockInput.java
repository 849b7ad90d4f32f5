// Stand-in for Minecraft's BlockInput: a block state and the data its block entity is given when placed.
package net.minecraft.commands.arguments.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

public class BlockInput {
    private final BlockState state;
    private final CompoundTag tag;

    public BlockInput(BlockState state, CompoundTag tag) {
        this.state = state;
        this.tag = tag;
    }

    public BlockState getState() {
        return state;
    }

    /** Sets the state there and loads the data into its block entity; false when nothing changed. */
    public boolean place(ServerLevel level, BlockPos pos, int flags) {
        boolean changed = level.setBlock(pos, state, flags);
        BlockEntity be = level.getBlockEntity(pos);
        if (tag == null || be == null) return changed;
        be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
        be.setChanged();
        return true;
    }
}
