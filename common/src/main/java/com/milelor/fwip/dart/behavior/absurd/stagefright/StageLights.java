package com.milelor.fwip.dart.behavior.absurd.stagefright;

import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * {@code minecraft:light} blocks kept around a staged mob, placed through the world change ledger
 * so they can be restored. When dynamic lights cover the level, only the mob's light visual is used.
 */
final class StageLights {
    /**
     * Only ledger entries with this owner are restored, so blocks other owners recorded are left
     * alone.
     */
    static final String OWNER = "fwip:stage_light";
    /**
     * One handle per instance, given up by both clear and release.
     */
    private final UUID handle = WorldChangeLedger.newHandle();
    private final Set<BlockPos> placed = new HashSet<>();
    /** Positions where protection refused placement for the current anchor. */
    private final Set<BlockPos> refused = new HashSet<>();
    private @Nullable BlockPos anchor;
    /** The mob currently carrying the light visual. */
    private @Nullable LivingEntity visualOn;

    /** Keeps the light blocks around {@code at}: the anchor, the block above it and, if {@code radius} is positive, eight blocks at that distance. */
    void keep(ServerLevel level, BlockPos at, int lightLevel, int radius, @Nullable Entity shooter,
            @Nullable LivingEntity performer) {
        if (performer != null && performer.isAlive()) {
            // Written only when the value differs, so an unchanged level causes no update.
            if (DartDataManager.visual(performer, "fwip:light") != lightLevel) {
                DartDataManager.setVisual(performer, "fwip:light", lightLevel);
            }
            visualOn = performer;
        }
        // Resetting the anchor makes the next call without dynamic-light coverage rebuild every
        // block.
        if (FwipCompat.dynamicLightsCover(level)) { clearBlocks(level); anchor = null; return; }
        // An unchanged anchor retries nothing, so a spot that becomes air later is filled only
        // after the anchor moves.
        if (at.equals(anchor)) return;
        anchor = at.immutable();
        refused.clear();
        Set<BlockPos> want = new LinkedHashSet<>();
        want.add(anchor);
        want.add(anchor.above());
        // With radius 2, the ring sits at (±2,0,±2), (±2,0,0) and (0,0,±2), giving up to ten
        // wanted positions.
        if (radius > 0) {
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    if (dx != 0 || dz != 0) want.add(anchor.offset(dx * radius, 0, dz * radius));
        }
        // Remove only the lights no longer wanted; the rest stay in place.
        for (BlockPos p : new ArrayList<>(placed)) {
            if (!want.contains(p)) { placed.remove(p); restore(level, p); }
        }
        // The light level is clamped to 0..15, the range of LightBlock.LEVEL.
        BlockState light = Blocks.LIGHT.defaultBlockState()
                .setValue(LightBlock.LEVEL, Math.max(0, Math.min(15, lightLevel)));
        for (BlockPos p : want) {
            if (placed.contains(p) || refused.contains(p) || !level.isLoaded(p)) continue;
            if (!level.getBlockState(p).isAir()) continue;
            // A position already recorded in the ledger, by any owner, is never overwritten.
            if (WorldChangeLedger.isRecorded(level, p)) continue;
            if (!Protection.canPlace(level, p, light, shooter, null)) { refused.add(p); continue; }
            WorldChangeLedger.place(level, p, light, OWNER, -1, handle, Block.UPDATE_ALL);
            placed.add(p.immutable());
        }
    }

    Set<BlockPos> placed() { return Collections.unmodifiableSet(placed); }

    /** Restores all placed lights, clears the visual and releases the ledger handle. */
    void clear(ServerLevel level) {
        clearBlocks(level);
        anchor = null;
        if (visualOn != null) { DartDataManager.clearVisual(visualOn, "fwip:light"); visualOn = null; }
        WorldChangeLedger.releaseHandle(handle);
    }

    /** Forgets the tracked lights without restoring them and releases the ledger handle. */
    void release(ServerLevel level) {
        // The light blocks stay in the world. Only the tracking and the handle are dropped.
        placed.clear();
        anchor = null;
        visualOn = null;
        WorldChangeLedger.releaseHandle(handle);
    }

    private void clearBlocks(ServerLevel level) {
        for (BlockPos p : placed) restore(level, p);
        placed.clear();
    }

    private void restore(ServerLevel level, BlockPos p) {
        WorldChangeLedger.Entry e = WorldChangeLedger.entry(level, p);
        if (e != null && OWNER.equals(e.owner())) WorldChangeLedger.restore(level, p);
    }
}
