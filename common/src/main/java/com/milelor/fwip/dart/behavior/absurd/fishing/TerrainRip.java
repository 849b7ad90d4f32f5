package com.milelor.fwip.dart.behavior.absurd.fishing;

import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.world.Protection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

import org.jspecify.annotations.Nullable;

/**
 * The flood fill that rips a piece of the world out of place.
 *
 * <p>Starting at the impact block it flows through the face-aligned
 * slab (width along the axes perpendicular to the hit face, depth into
 * the face), skipping air, non-fishable blocks, block entities, excluded
 * and unbreakable blocks, and protected positions. The fill never
 * removes blocks; {@link #remove} does that separately.
 */
public final class TerrainRip {
    private TerrainRip() {}

    /** One ripped block: its original position and state. */
    public record Piece(BlockPos home, BlockState state) {
    }

    /** Is this block fishable: tagged, without block entity, not excluded and breakable? */
    public static boolean fishable(final Level level, final BlockPos pos, final BlockState state) {
        // Checks both the state and the level for a block entity.
        if (state.isAir() || !state.is(FishingContent.FISHABLE) || state.hasBlockEntity()
                || level.getBlockEntity(pos) != null || state.is(FwipTags.PLANET_EXCLUDED)) {
            return false;
        }
        // A negative destroy speed marks an unbreakable block.
        return state.getDestroySpeed(level, pos) >= 0.0F;
    }

    /** Is {@code p} inside the impact slab? */
    static boolean inBox(final BlockPos hooked, final Direction face, final int width, final int depth,
                         final BlockPos p) {
        final int dx = p.getX() - hooked.getX();
        final int dy = p.getY() - hooked.getY();
        final int dz = p.getZ() - hooked.getZ();
        final Direction.Axis n = face.getAxis();
        final int along = n == Direction.Axis.X ? dx : n == Direction.Axis.Y ? dy : dz;
        // Depth into the face: for face UP, dy 0 gives 0 and dy -1 gives 1; with depth 2, dy -2
        // falls outside.
        final int toward = -along * face.getAxisDirection().getStep();
        if (toward < 0 || toward >= depth) {
            return false;
        }
        // Width 3 spans -1..1; an even width 4 spans -1..2.
        final int lo = -((width - 1) / 2);
        final int hi = width / 2;
        for (final Direction.Axis a : Direction.Axis.values()) {
            if (a == n) {
                continue;
            }
            final int d = a == Direction.Axis.X ? dx : a == Direction.Axis.Y ? dy : dz;
            if (d < lo || d > hi) {
                return false;
            }
        }
        return true;
    }

    /** Flood-fill pieces (nearest first), capped by total slab volume. */
    public static List<Piece> fill(final ServerLevel level, final BlockPos hooked, final Direction face,
                                   final @Nullable Entity shooter, final int width, final int depth) {
        final List<Piece> out = new ArrayList<>();
        final Set<BlockPos> seen = new HashSet<>();
        final ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(hooked.immutable());
        seen.add(hooked.immutable());
        // Slab volume, e.g. width 3 and depth 2 give at most 18 pieces; never below 1.
        final int max = Math.max(1, width * width * depth);
        while (!queue.isEmpty() && out.size() < max) {
            final BlockPos p = queue.poll();
            // Unloaded positions are skipped and not expanded from.
            if (!level.isLoaded(p)) {
                continue;
            }
            final BlockState s = level.getBlockState(p);
            // Rejected blocks stop the fill there, so only connected fishable blocks are taken; a
            // rejected impact block gives an empty list.
            if (!fishable(level, p, s) || !Protection.canBreak(level, p, shooter)) {
                continue;
            }
            out.add(new Piece(p, s));
            for (final Direction d : Direction.values()) {
                final BlockPos n = p.relative(d);
                // Marked seen even when outside the slab, so each position is tested once.
                if (seen.add(n) && inBox(hooked, face, width, depth, n)) {
                    queue.add(n);
                }
            }
        }
        return out;
    }

    /** Rip the pieces out, top to bottom. */
    public static void remove(final ServerLevel level, final List<Piece> pieces,
                              final @Nullable Entity shooter) {
        final List<Piece> order = new ArrayList<>(pieces);
        // Highest Y first, so every block is gone before the block under it is removed.
        order.sort((a, b) -> Integer.compare(b.home().getY(), a.home().getY()));
        for (final Piece p : order) {
            final BlockPos pos = p.home();
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, p.state()),
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    10, 0.35, 0.35, 0.35, 0.05);
            // Removes without drops; items appear only when the chunk later breaks.
            level.removeBlock(pos, false);
            level.gameEvent(GameEvent.BLOCK_DESTROY, pos, GameEvent.Context.of(shooter, p.state()));
        }
    }
}
