// Stand-in for Minecraft's StructureTemplate: only what this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A saved box of blocks: its size and the blocks at positions relative to its corner. */
public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    /** One block of a template. */
    public record StructureBlockInfo(BlockPos pos, BlockState state) {
    }

    public Vec3i getSize() {
        return size;
    }

    public void setSize(Vec3i size) {
        this.size = size;
    }

    public void addBlock(BlockPos pos, BlockState state) {
        blocks.add(new StructureBlockInfo(pos.immutable(), state));
    }

    /** The template's blocks of one kind, placed at {@code offset}. */
    public List<StructureBlockInfo> filterBlocks(BlockPos offset, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo b : blocks) {
            if (b.state().is(block)) {
                out.add(new StructureBlockInfo(b.pos().offset(offset), b.state()));
            }
        }
        return out;
    }
}
