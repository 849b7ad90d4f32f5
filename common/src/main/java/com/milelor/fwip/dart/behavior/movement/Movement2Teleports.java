package com.milelor.fwip.dart.behavior.movement;

import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.platform.FwipEvents;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.BlockUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.animal.fox.Fox;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Shared relocation helpers for teleporting darts: chorus sampling, border/chunk-safe
 *  landing, a nearby-free-spot search, the listener gate, and the actual move (rider dismount,
 *  pathing cancelled, motion and fall distance reset). */
public final class Movement2Teleports {
    /**
     * Static helpers only; never instantiated.
     */
    private Movement2Teleports() {}

    // CHORUS
    /** Chorus-fruit style teleport: up to {@code attempts} random samples inside a
     *  {@code diameter} cube around the entity. Each sample goes through the chorus-teleport
     *  listeners first; a null answer aborts. Samples with no safe landing are retried.
     *  Returns true if the entity moved. */
    public static boolean chorus(ServerLevel level, LivingEntity e, double diameter, int attempts, RandomSource r) {
        // With attempts <= 0 nothing is sampled and the result is false. A sample without a
        // landing still uses up one attempt.
        for (int i = 0; i < attempts; i++) {
            double x = e.getX() + (r.nextDouble() - 0.5) * diameter;
            // Only y is clamped to the buildable range, from min Y to min Y + logical height - 1.
            // x and z are left to the border clamp in landing.
            double y = Mth.clamp(e.getY() + (r.nextDouble() - 0.5) * diameter,
                    level.getMinY(), level.getMinY() + level.getLogicalHeight() - 1);
            double z = e.getZ() + (r.nextDouble() - 0.5) * diameter;
            // The dismount happens before the listeners and the landing check, so the entity stays
            // dismounted even when this attempt is vetoed or finds no landing.
            if (e.isPassenger()) e.stopRiding();
            Vec3 asked = FwipEvents.INSTANCE.fireChorusTeleport(e, new Vec3(x, y, z));
            if (asked == null) return false; // vetoed: no resample can change that
            Vec3 spot = landing(level, e, asked.x, asked.y, asked.z);
            if (spot == null) continue;
            // A hook veto ends the whole teleport, just like a listener veto.
            if (!FwipServerHooks.allowDartTeleport(e, spot.x, spot.y, spot.z)) return false;
            // The old position is captured before the move. The game event and the 2017 level
            // event below are both anchored on it.
            Vec3 old = e.position();
            e.teleportTo(spot.x, spot.y, spot.z);
            level.broadcastEntityEvent(e, (byte) 46); // chorus-teleport particle burst
            if (e instanceof PathfinderMob pm) pm.getNavigation().stop();
            level.gameEvent(GameEvent.TELEPORT, old, GameEvent.Context.of(e));
            var sound = e instanceof Fox ? SoundEvents.FOX_TELEPORT : SoundEvents.CHORUS_FRUIT_TELEPORT;
            var source = e instanceof Fox ? SoundSource.NEUTRAL : SoundSource.PLAYERS;
            level.playSound(null, e.getX(), e.getY(), e.getZ(), sound, source);
            // Level event 2017 with the packed offset from the old to the new position.
            var from = BlockPos.containing(old);
            // Each axis of the offset is clamped to 127 blocks, so longer jumps are reported
            // short.
            level.levelEvent(2017, from, BlockUtil.clampedPackDifferenceInPosition(
                    from, e.blockPosition(), 127, 127, 127));
            // Reset after the move so the height dropped during the teleport does not count as a
            // fall.
            e.resetFallDistance();
            e.resetCurrentImpulseContext();
            return true;
        }
        return false;
    }

    /** Drop to the ground under the landing column: border-clamped, target chunk loaded, the first
     *  teleportable block below must not forbid teleporting, and the landing box must be free of
     *  collisions, liquid and forbidden blocks. Null when there is no such landing. */
    static @Nullable Vec3 landing(ServerLevel level, LivingEntity e, double x, double y, double z) {
        WorldBorder border = level.getWorldBorder();
        Vec3 clamped = border.clampVec3ToBound(x, y, z);
        BlockPos.MutableBlockPos pos = BlockPos.containing(clamped).mutable();
        // An unloaded target chunk rejects the sample instead of loading it.
        if (!level.hasChunkAt(pos)) return null;
        // Walk down until a block entities can teleport onto, lowering the landing height with it.
        double yy = y;
        // Stops at min Y, so a column with no teleportable block returns null.
        while (pos.getY() > level.getMinY()) {
            pos.move(Direction.DOWN);
            BlockState state = level.getBlockState(pos);
            if (!state.is(BlockTags.ENTITIES_CAN_TELEPORT_TO)) { yy -= 1; continue; }
            // Only the first teleportable block is judged. A forbidden one ends this sample
            // instead of letting the search walk past it.
            if (state.is(BlockTags.CONSUMABLE_DOES_NOT_TELEPORT_TO)) return null;
            AABB box = e.getDimensions(e.getPose()).makeBoundingBox(clamped.x, yy, clamped.z);
            // A blocked or wet box rejects the sample outright. There is no further descent.
            if (!level.noCollision(e, box) || level.containsAnyLiquid(box)) return null;
            if (level.findBlocksIn(box)
                    .filterState(c -> c.is(BlockTags.CONSUMABLE_DOES_NOT_TELEPORT_TO))
                    .anyMatched()) return null;
            // The entity's own check is asked last, with the same coordinates that are returned.
            if (!e.canRandomlyTeleportTo(clamped.x, yy, clamped.z)) return null;
            return new Vec3(clamped.x, yy, clamped.z);
        }
        return null;
    }

    // THROWN
    /** Find the nearest free spot for an entity: {@code want} if it already fits (inside the
     *  border, chunks loaded, collision-free), else searched in 0.5-block layers upward up to
     *  {@code maxDist}: straight above {@code want}, or on rings around it that also have ground
     *  to stand on. Null when nothing fits. */
    public static @Nullable Vec3 fit(ServerLevel level, Entity e, Vec3 want, double maxDist) {
        // Fast path: the exact target wins before any search.
        if (fits(level, e, want)) return want;
        double step = 0.5;
        // Layers go low to high, with every radius tried in a layer before moving up. A far spot
        // at a low height therefore beats a near spot one layer higher. The 1e-6 lets maxDist
        // itself be reached.
        for (double up = 0.0; up <= maxDist + 1e-6; up += step) {
            // At height 0 the radius starts at one step, because the centre there is want itself,
            // already tested.
            for (double r = up == 0.0 ? step : 0.0; r <= maxDist + 1e-6; r += step) {
                // The column straight above want needs no ground check, unlike ring points.
                if (r == 0.0) {
                    Vec3 p = want.add(0, up, 0);
                    if (fits(level, e, p)) return p;
                } else {
                    // About 8 samples per block of radius, with a minimum of 8. Example: r = 0.5
                    // gives 8, r = 2 gives 16, r = 3.3 gives 27.
                    int n = Math.max(8, (int) Math.ceil(r * 8));
                    for (int i = 0; i < n; i++) {
                        double a = i * Math.PI * 2.0 / n;
                        Vec3 p = want.add(Math.cos(a) * r, up, Math.sin(a) * r);
                        if (fits(level, e, p) && standable(level, e, p)) return p;
                    }
                }
            }
        }
        return null;
    }

    /** Does the entity physically fit at {@code p}: inside the border, all chunks loaded, no
     *  collision for its bounding box. */
    private static boolean fits(ServerLevel level, Entity e, Vec3 p) {
        // The border test uses only the centre x/z, not the whole box.
        if (!level.getWorldBorder().isWithinBounds(p.x, p.z)) return false;
        AABB box = e.getDimensions(e.getPose()).makeBoundingBox(p.x, p.y, p.z);
        // Chunk loading is checked over the box's block corners, so noCollision never touches an
        // unloaded chunk.
        return level.hasChunksAt(Mth.floor(box.minX), Mth.floor(box.minZ), Mth.floor(box.maxX), Mth.floor(box.maxZ))
                && level.noCollision(e, box);
    }

    /** Ground (or liquid) support one block under the bounding box, or no gravity. */
    private static boolean standable(ServerLevel level, Entity e, Vec3 p) {
        if (e.isNoGravity()) return true;
        // The same box shifted down one block. Any collision or liquid inside it counts as
        // support.
        AABB below = e.getDimensions(e.getPose()).makeBoundingBox(p.x, p.y - 1.0, p.z);
        return !level.noCollision(e, below) || level.containsAnyLiquid(below);
    }

    // GATES
    /** The destination gate: fires the chorus-teleport listeners; if they changed the target, it
     *  is re-fitted with {@link #fit}. The result must then pass the dart teleport hook. Null when
     *  vetoed or nothing fits. */
    public static @Nullable Vec3 allow(ServerLevel level, LivingEntity e, Vec3 to, double maxDist) {
        Vec3 asked = FwipEvents.INSTANCE.fireChorusTeleport(e, to);
        if (asked == null) return null;
        // Only a target the listeners moved is re-fitted, within maxDist of the new point. An
        // unchanged target is returned as given.
        if (!asked.equals(to)) {
            asked = fit(level, e, asked, maxDist);
            if (asked == null) return null;
        }
        // The hook sees the final, possibly re-fitted spot.
        return FwipServerHooks.allowDartTeleport(e, asked.x, asked.y, asked.z) ? asked : null;
    }

    // MOVE
    /** The shared relocation body: eject from any vehicle, move to {@code to} at {@code yaw}/
     *  {@code pitch}, head and body turned to match, pathfinding cancelled, motion zeroed, fall
     *  reset. */
    public static void move(ServerLevel level, Entity e, Vec3 to, float yaw, float pitch) {
        if (e.isPassenger()) e.stopRiding();
        // An empty relative set makes all coordinates and angles absolute.
        e.teleportTo(level, to.x, to.y, to.z, Set.of(), yaw, pitch, false);
        e.setYHeadRot(yaw);
        if (e instanceof LivingEntity l) {
            l.setYBodyRot(yaw);
            // The previous-tick rotations are set too, so clients do not interpolate a turn from
            // the old facing.
            l.yHeadRotO = yaw;
            l.yBodyRotO = yaw;
        }
        if (e instanceof PathfinderMob pm) pm.getNavigation().stop();
        // Motion is zeroed so the entity carries no momentum into the new spot.
        e.setDeltaMovement(Vec3.ZERO);
        e.resetFallDistance();
        if (e instanceof LivingEntity l) l.resetCurrentImpulseContext();
    }
}
