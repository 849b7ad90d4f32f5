package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.util.FwipRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Flies through up to {@code maxThickness} solid blocks and comes out the other side at
 * {@code passSpeed}. Phase-blocked and unbreakable blocks stop it. {@code passesPerDart} caps how
 * many walls one dart may pass; 0 disables passing.
 */
public final class PhaseDart extends DartBehavior {
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> TRAIL =
            FwipParticles.simple("phase_trail");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> RIPPLE =
            FwipParticles.simple("phase_ripple");

    private final ConfigSpec.Builder phasing = cfg.section("phasing");
    private final ConfigValue.Int maxThickness = phasing.integer(
            "maxThickness", 1, 1, 16);
    private final ConfigValue.Dbl passSpeed = phasing.multiplier(
            "passSpeed", 0.8);
    private final ConfigValue.Int passes = phasing.integer(
            "passesPerDart", 1, 0, 16);

    private final ConfigSpec.Builder feedback = cfg.section("feedback");
    private final ConfigValue.Bool trail = feedback.bool("leavesTrail", true);
    private final ConfigValue.Int trailInterval = feedback.integer(
            "trailInterval", 1, 1, 20, ConfigValue.Unit.TICKS);
    private final ConfigValue.Bool whoosh = feedback.bool("whooshSound", true);

    /** Distance the dart is pushed past the exit surface. */
    private static final double EXIT_NUDGE = 0.05;

    /** Prefix of the entity tags that count passes beyond the first. */
    private static final String EXTRA_PASS = "fwip.phase_pass_";

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return TRAIL.get();
    }

    public PhaseDart() {
        super(DartTypes.PHASE);
    }

    @Override
    public void tickFlight(DartEntity dart) {
        if (!trail.on() || !(dart.level() instanceof ServerLevel server)) return;
        // trailInterval is at least 1, so the modulus is never zero; a value of 1 emits on every
        // tick.
        if (dart.tickCount % trailInterval.i() != 0) return;
        Vec3 v = dart.getDeltaMovement();
        for (int i = 0; i < 3; i++) {
            // Three puffs at 0, 1/3 and 2/3 of one tick's travel behind the dart fill the gap
            // since the previous tick.
            Vec3 p = dart.position().subtract(v.scale(i / 3.0));
            server.sendParticles(TRAIL.get(), p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
    }

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        DartEntity dart = hit.dart();
        if (dart == null) return BlockOutcome.STICK;
        // Read before this pass is applied, so it counts only the passes already finished. That
        // count becomes the suffix of the tag added below.
        int done = passCount(dart);
        BlockPass pass = blockPass(dart, hit.pos(), hit.face(), hit.location());
        if (pass == null) return BlockOutcome.STICK;

        ServerLevel level = hit.level();
        // Taken before applyBlockPass changes the velocity, so the exit point and both ripples use
        // the incoming direction.
        Vec3 dir = dart.getDeltaMovement().normalize();

        // Exit ripple sits on the far surface, before the nudge past it.
        Vec3 exit = pass.pos().subtract(dir.scale(EXIT_NUDGE));
        ripple(level, hit.location(), hit.face());
        dart.applyBlockPass(pass);
        // Check phased before setting it. The first pass only sets the flag, and each later pass
        // adds a tag with a new suffix, so the tag set grows by one per pass. For example, a
        // second pass that finds one pass done adds "fwip.phase_pass_1".
        if (dart.phased) dart.addTag(EXTRA_PASS + done);
        dart.phased = true;

        Direction out = Direction.getApproximateNearest(dir.x, dir.y, dir.z);
        ripple(level, exit, out);
        if (whoosh.on()) {
            level.playSound(null, hit.location().x, hit.location().y, hit.location().z,
                    FwipSounds.PHASE_PASS.get(), SoundSource.NEUTRAL, 0.9f,
                    0.9f + FwipRandom.get(level).nextFloat() * 0.2f);
        }
        return BlockOutcome.CONTINUE;
    }

    @Override
    public @Nullable BlockPass blockPass(DartEntity dart, BlockPos pos, Direction face, Vec3 location) {
        // With passesPerDart at 0 this is always null, so no wall is ever passed.
        if (passCount(dart) >= passes.i()) return null;
        Vec3 v = dart.getDeltaMovement();
        // Below a speed of 1e-4 (1e-8 squared) there is no usable direction to normalize.
        if (v.lengthSqr() < 1.0e-8) return null;
        Vec3 dir = v.normalize();
        Vec3 exit = exitPoint(dart.level(), pos, location, dir, maxThickness.i());
        if (exit == null) return null;
        // The exit point is nudged past the surface, and the velocity is scaled; a passSpeed of
        // 0.8 turns 2.0 blocks per tick into 1.6.
        return new BlockPass(exit.add(dir.scale(EXIT_NUDGE)), v.scale(passSpeed.d()));
    }

    /** Completed passes: the synced counter, or one plus the extra-pass tags once phased, whichever is larger. */
    public static int passCount(DartEntity dart) {
        int synced = dart.blockPasses();
        if (!dart.phased) return synced;
        int n = 1;
        for (String t : dart.entityTags()) if (t.startsWith(EXTRA_PASS)) n++;
        // The larger count wins, so the total is not lowered when the synced counter lags behind
        // the tags or when tags are missing.
        return Math.max(synced, n);
    }

    /**
     * Walks the ray through up to {@code thickness} solid cells and returns where it emerges, or
     * {@code null} if a cell is phase-blocked or unbreakable, the next cell is unloaded, outside
     * the build height or beyond the world border, or the ray is still in solid after
     * {@code thickness} cells.
     */
    public static @Nullable Vec3 exitPoint(Level level, BlockPos first, Vec3 entry, Vec3 dir, int thickness) {
        BlockPos cell = first;
        Vec3 p = entry;
        for (int solid = 0; solid < thickness; solid++) {
            BlockState s = level.getBlockState(cell);
            // A negative destroy speed marks an unbreakable block.
            if (s.is(FwipTags.DART_PHASE_BLOCKED) || s.getDestroySpeed(level, cell) < 0) return null;
            // Cell exit = nearest of the three axis planes ahead along the ray.
            double best = Double.MAX_VALUE;
            Direction.Axis axis = Direction.Axis.X;
            for (Direction.Axis a : Direction.Axis.values()) {
                double d = dir.get(a);
                // An axis the ray runs parallel to never reaches its plane. Skipping it avoids
                // dividing by a near-zero component.
                if (Math.abs(d) < 1.0e-9) continue;
                double bound = d > 0 ? cell.get(a) + 1.0 : cell.get(a);
                // Distance along the ray to that plane, in blocks because dir is a unit vector.
                // For example, with p.x 4.3, dir.x 0.5 and cell x 4: (5 − 4.3) / 0.5 = 1.4.
                double t = (bound - p.get(a)) / d;
                if (t < best) {
                    best = t;
                    axis = a;
                }
            }
            if (best == Double.MAX_VALUE) return null;
            // Clamped at zero so that a start point sitting a hair past the plane, from rounding,
            // can't move the ray backwards.
            Vec3 out = p.add(dir.scale(Math.max(0.0, best)));
            BlockPos next = cell.relative(axis, dir.get(axis) > 0 ? 1 : -1);
            if (!level.isLoaded(next)
                    || level.isOutsideBuildHeight(next)
                    || !level.getWorldBorder().isWithinBounds(next)) return null;
            BlockState ns = level.getBlockState(next);
            // Only a cell with no collision shape counts as open. Any cell with a collision shape,
            // even a partial one, is walked as solid and uses up thickness.
            if (ns.getCollisionShape(level, next).isEmpty()) return out;   // emerged
            cell = next;
            p = out;
        }
        return null;
    }

    private static void ripple(ServerLevel level, Vec3 at, Direction face) {
        // A flat burst across the crossed wall's plane.
        double sx = face.getAxis() == Direction.Axis.X ? 0.02 : 0.25;
        double sy = face.getAxis() == Direction.Axis.Y ? 0.02 : 0.25;
        double sz = face.getAxis() == Direction.Axis.Z ? 0.02 : 0.25;
        level.sendParticles(RIPPLE.get(), at.x, at.y, at.z, 6, sx, sy, sz, 0);
    }
}
