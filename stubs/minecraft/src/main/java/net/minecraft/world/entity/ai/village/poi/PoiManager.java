// Stand-in for Minecraft's PoiManager: only what this mod calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Points of interest read from the level's blocks: a bed is a home, a bell a meeting point. */
public class PoiManager {
    private final Level level;

    public PoiManager(Level level) {
        this.level = level;
    }

    private Optional<Holder<PoiType>> typeAt(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return Optional.empty();
        }
        for (Holder<PoiType> h : PoiTypes.ALL) {
            if (h.value().is(state)) {
                return Optional.of(h);
            }
        }
        return Optional.empty();
    }

    /** Every point of the accepted types within the radius (a sphere) around the center. */
    public Stream<BlockPos> findAll(Predicate<Holder<PoiType>> type, Predicate<BlockPos> pos, BlockPos center, int radius, Occupancy occupancy) {
        // Scans every block in the sphere on each call and ignores occupancy, where Minecraft
        // reads its stored point records and filters by occupancy.
        List<BlockPos> found = new ArrayList<>();
        long r2 = (long) radius * radius;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if ((long) dx * dx + (long) dy * dy + (long) dz * dz > r2) {
                        continue;
                    }
                    BlockPos p = center.offset(dx, dy, dz);
                    if (typeAt(p).filter(type).isPresent() && pos.test(p)) {
                        found.add(p);
                    }
                }
            }
        }
        return found.stream();
    }

    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) {
        return findAll(type, p -> true, center, radius, occupancy).min(Comparator.comparingDouble(p -> p.distSqr(center)));
    }

    public enum Occupancy {
        HAS_SPACE,
        IS_OCCUPIED,
        ANY
    }
}
