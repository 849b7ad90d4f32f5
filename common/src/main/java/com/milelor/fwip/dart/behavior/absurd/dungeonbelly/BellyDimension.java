package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import com.milelor.fwip.Fwip;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The belly dimension: its level key, grid constants and the cell math, nothing else.
 */
public final class BellyDimension {
    private BellyDimension() {
    }

    /**
     * Grid cells never exceed 48 × 32 × 48; {@link #spacing()} keeps at least a 64-block X stride,
     * so two cells' bounding boxes can never meet.
     */
    public static final int MAX_SIZE_XZ = 48;
    public static final int MAX_SIZE_Y = 32;

    /** Every cell's origin is {@code X = cellIndex * spacing, Y = BASE_Y, Z = 0}. */
    public static final int BASE_Y = 64;

    public static final ResourceKey<Level> LEVEL = ResourceKey.create(
            Registries.DIMENSION, Fwip.id("belly"));

    /**
     * Returns null when the server has no level under LEVEL.
     */
    public static @Nullable ServerLevel level(MinecraftServer server) {
        return server.getLevel(LEVEL);
    }

    public static boolean is(Level level) {
        // ResourceKey instances are interned, so == matches any equal key.
        return level.dimension() == LEVEL;
    }

    /** Read live from the dart's config, never below 64. */
    static int spacing() {
        // This is 48 + 16 = 64 at minimum. The config is read on every call, so changing
        // cellSpacing while dungeons exist moves every cell's origin.
        return Math.max(MAX_SIZE_XZ + 16, DungeonBellyDart.get().cellSpacing());
    }

    public static BlockPos cellOrigin(int index) {
        // For example, with spacing 64, cell 3 has its origin at (192, 64, 0).
        return new BlockPos(index * spacing(), BASE_Y, 0);
    }

    /**
     * The index of the cell whose origin is nearest along X, or -1 for positions left of cell 0.
     */
    public static int cellAt(BlockPos pos) {
        int s = spacing();
        // Cell boundaries fall midway between origins. With s = 64, x = -32 gives cell 0, x = -33
        // gives -1, x = 95 gives 1 and x = 96 gives 2. This does not check that pos is inside the
        // cell's bounds.
        int index = Math.floorDiv(pos.getX() + s / 2, s);
        return index < 0 ? -1 : index;
    }

    /** Is a block position inside a cell of the given size — bounds math only, no reads. */
    public static boolean inCell(BlockPos pos, int index, int sizeX, int sizeY, int sizeZ) {
        BlockPos origin = cellOrigin(index);
        // Sizes are in blocks and the upper bounds are exclusive, so the origin is inside and
        // origin + size is not.
        return pos.getX() >= origin.getX() && pos.getX() < origin.getX() + sizeX
                && pos.getY() >= origin.getY() && pos.getY() < origin.getY() + sizeY
                && pos.getZ() >= origin.getZ() && pos.getZ() < origin.getZ() + sizeZ;
    }

    /** The chunks a cell touches. */
    public static List<ChunkPos> chunks(int index, int sizeX, int sizeZ) {
        BlockPos origin = cellOrigin(index);
        List<ChunkPos> out = new ArrayList<>();
        // >> 4 floors for negative coordinates too. For example, origin X 128 with size 48 on X
        // and Z gives chunks 8 to 10 by 0 to 2, nine in all. A size of 0 on either axis gives no
        // chunks.
        for (int cx = origin.getX() >> 4; cx <= (origin.getX() + sizeX - 1) >> 4; cx++) {
            for (int cz = origin.getZ() >> 4; cz <= (origin.getZ() + sizeZ - 1) >> 4; cz++) {
                out.add(new ChunkPos(cx, cz));
            }
        }
        return out;
    }
}
