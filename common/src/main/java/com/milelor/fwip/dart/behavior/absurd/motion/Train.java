package com.milelor.fwip.dart.behavior.absurd.motion;

import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A train: the guide mob ({@code loco}), the followers strung behind it
 * ({@code cars}), and the trail of guide positions the members follow.
 * Each member samples the trail some distance back from its newest point,
 * so the line bends where the guide bent.
 */
final class Train {

    /** One follower hitched behind the chain. */
    static final class Car {
        final Mob mob;
        /** Tick this car was coupled. */
        final long coupledAt;
        /** Position the car started from when it was coupled. */
        final Vec3 hopFrom;
        /** Slot spacing along the trail. */
        double spacing;
        /** Local vertical velocity for ground/water hopping. */
        double vy;
        /** Consecutive ticks this car made no headway. */
        int stuckTicks;

        Car(Mob mob, long coupledAt, Vec3 hopFrom) {
            this.mob = mob;
            this.coupledAt = coupledAt;
            this.hopFrom = hopFrom;
        }
    }

    /** The pulling mob. */
    final Mob loco;
    /** Followers behind the loco. */
    final List<Car> cars = new ArrayList<>();
    /** Cars waiting to be coupled (UUIDs). */
    final List<UUID> pending = new ArrayList<>();
    /** Markers already passed; {@link #findMarker} skips them. */
    final Set<UUID> passed = new LinkedHashSet<>();
    /** Ground-plane heading of travel. */
    float heading;
    /** Loco vertical velocity for ground/water hopping. */
    double locoVy;
    /** Yaw the loco is turning toward (NaN = not turning). */
    float turnTo = Float.NaN;
    /** The marker the loco heads for; null = none. */
    @Nullable TrackMarkerEntity target;
    /** Ticks until the next marker rescan. */
    int retarget;
    /** Tick the train started. */
    long started;
    /** Last tick the train advanced. */
    long lastTick;
    /** Tick the oldest pending car started waiting. */
    int pendingSince;
    /** Set once the train has ended. */
    boolean ended;
    /** Where the train was when it derailed. */
    @Nullable Vec3 derailFrom;

    /** Keys of gust darts already seen on members. */
    final Set<Long> gustSeen = new HashSet<>();

    // ── trail: SoA, x/y/z positions with the accumulated length ──
    private double[] xs = new double[256];
    private double[] ys = new double[256];
    private double[] zs = new double[256];
    private double[] ls = new double[256];
    private int n;

    Train(Mob loco, float heading, long now) {
        this.loco = loco;
        this.heading = heading;
        this.started = now;
        this.lastTick = now;
        seedTrail();
    }

    /** Pre-fill the trail behind the loco with extrapolated points so the
     *  first follower already has a full path to walk. */
    void seedTrail() {
        // Resetting n discards any earlier trail. Calling this again restarts the path from the
        // loco's current spot.
        n = 0;
        // Back = -heading.
        Vec3 back = dir(heading).scale(-1.0);
        Vec3 p = loco.position();
        // Oldest first, so lengths accumulate in order.
        for (int i = 24; i >= 0; i--) {
            add(p.add(back.scale(i)));
        }
    }

    /** Unit horizontal direction for a yaw. */
    static Vec3 dir(float yaw) {
        return Vec3.directionFromRotation(0.0F, yaw);
    }

    private void add(Vec3 p) {
        // Accumulated lengths are not rebased after halving: sample only uses differences from the
        // newest length, so keeping the absolute values is enough. Points older than the kept half
        // are lost, and cars further back then fall onto the straight extrapolation.
        if (n == xs.length) { // full: keep only the newest half
            int keep = n / 2;
            System.arraycopy(xs, n - keep, xs, 0, keep);
            System.arraycopy(ys, n - keep, ys, 0, keep);
            System.arraycopy(zs, n - keep, zs, 0, keep);
            System.arraycopy(ls, n - keep, ls, 0, keep);
            n = keep;
        }
        double len = 0.0;
        if (n > 0) {
            double dx = p.x - xs[n - 1];
            double dy = p.y - ys[n - 1];
            double dz = p.z - zs[n - 1];
            len = ls[n - 1] + Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        xs[n] = p.x;
        ys[n] = p.y;
        zs[n] = p.z;
        ls[n] = len;
        n++;
    }

    /** Record the loco's position if it moved enough to matter. */
    void record() {
        Vec3 p = loco.position();
        if (n > 0) {
            double dx = p.x - xs[n - 1];
            double dy = p.y - ys[n - 1];
            double dz = p.z - zs[n - 1];
            // Moves shorter than 0.05 blocks (0.05² = 0.0025) are skipped. This keeps near-zero
            // segments out of the trail while the loco stands still.
            if (dx * dx + dy * dy + dz * dz < 0.0025) {
                return;
            }
        }
        add(p);
    }

    /**
     * The trail position {@code back} blocks of trail length before the newest
     * point, extrapolated straight past the oldest point if needed, with the
     * unit horizontal direction of travel there written to {@code tangentOut}
     * ([0]=x, [1]=z). With an empty trail, returns the loco's position.
     */
    Vec3 sample(double back, double[] tangentOut) {
        if (n == 0) {
            return loco.position();
        }
        // Example: with newest length 30 and back 40, want is -10. If the oldest length is 0, the
        // point lands 10 blocks behind the oldest point along the first segment's direction.
        double want = ls[n - 1] - back;
        if (want <= ls[0]) {
            // The tangent ignores y, so a vertical first segment counts as degenerate and falls
            // back to the heading.
            double tx = n > 1 ? xs[1] - xs[0] : 0.0;
            double tz = n > 1 ? zs[1] - zs[0] : 0.0;
            double tl = Math.sqrt(tx * tx + tz * tz);
            if (tl < 1.0e-6) {
                Vec3 d = dir(heading);
                tx = d.x;
                tz = d.z;
                tl = 1.0;
            }
            tangentOut[0] = tx / tl;
            tangentOut[1] = tz / tl;
            double over = ls[0] - want; // keep behind the oldest point
            // The extrapolated point keeps the oldest point's height.
            return new Vec3(xs[0] - tangentOut[0] * over, ys[0], zs[0] - tangentOut[1] * over);
        }
        int i = n - 1;
        // The scan walks back from the newest point, so short distances behind the guide stop
        // after a few steps.
        while (i > 0 && ls[i - 1] > want) {
            i--; // now ls[i-1] <= want <= ls[i]
        }
        // If want is above the newest length (a negative back), the loop leaves i at n - 1. The
        // result then clamps to the newest point instead of extrapolating forward.
        int a = Math.max(0, i - 1);
        double seg = ls[i] - ls[a];
        // A zero-length segment gives t = 0 instead of dividing by zero.
        double t = seg < 1.0e-9 ? 0.0 : (want - ls[a]) / seg;
        double tx = xs[i] - xs[a];
        double tz = zs[i] - zs[a];
        double tl = Math.sqrt(tx * tx + tz * tz);
        if (tl > 1.0e-6) {
            tangentOut[0] = tx / tl;
            tangentOut[1] = tz / tl;
        } else {
            Vec3 d = dir(heading);
            tangentOut[0] = d.x;
            tangentOut[1] = d.z;
        }
        // Height is interpolated, but the tangent is horizontal only.
        return new Vec3(Mth.lerp(t, xs[a], xs[i]), Mth.lerp(t, ys[a], ys[i]), Mth.lerp(t, zs[a], zs[i]));
    }

    /** The guide plus every follower. */
    List<Mob> members() {
        List<Mob> out = new ArrayList<>(cars.size() + 1);
        out.add(loco);
        for (Car c : cars) {
            out.add(c.mob);
        }
        return out;
    }

    boolean hasCar(Entity e) {
        for (Car c : cars) {
            // Matches by identity, not by equals.
            if (c.mob == e) {
                return true;
            }
        }
        return false;
    }

    @Nullable Car car(Entity e) {
        for (Car c : cars) {
            if (c.mob == e) {
                return c;
            }
        }
        return null;
    }

    /** Seed the seen set with a mob's current gust darts so they aren't
     *  mistaken for fresh re-pins. */
    void noteGusts(Mob m) {
        for (StuckDart d : StuckDarts.list(m)) {
            if (StuckDarts.typeOf(d) == DartTypes.GUST) {
                gustSeen.add(key(m, d));
            }
        }
    }

    /** True (once) when a gust dart on any member is one this train hasn't
     *  seen. */
    boolean newGust() {
        for (Mob m : members()) {
            for (StuckDart d : StuckDarts.list(m)) {
                // Set.add returns false for keys already seen. Each new gust is therefore reported
                // exactly once, and at most one per call; any others are reported on later calls.
                if (StuckDarts.typeOf(d) == DartTypes.GUST && gustSeen.add(key(m, d))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static long key(Mob m, StuckDart d) {
        // The mob id fills the high 32 bits. The serial is masked to the low 32 bits so a negative
        // serial cannot sign-extend over the id. With disjoint bits the XOR acts as an OR.
        return ((long) m.getId() << 32) ^ (d.serial() & 0xFFFFFFFFL);
    }

    // ── movement physics shared by loco and cars ──

    /** Mobs that hold altitude where they stand. */
    static boolean flies(Mob m) {
        return m.isNoGravity()
            || m.getNavigation() instanceof FlyingPathNavigation
            || m instanceof Bat || m instanceof Ghast || m instanceof Phantom
            || m instanceof Vex || m instanceof Blaze;
    }

    /**
     * The vertical delta to apply this tick given the current vertical
     * velocity: none for flyers, a small rise under water, none at the
     * surface or in lava, a slight press-down when grounded, and gravity
     * otherwise.
     */
    static double vertical(Mob m, double vy) {
        if (flies(m)) {
            return 0.0;
        }
        if (m.isInWater() || m.isInLava()) {
            // Water is checked before ground, so a submerged mob rises even while touching the
            // bottom.
            return m.isUnderWater() ? 0.06 : 0.0;
        }
        // Only when not rising, so a hop started on the ground still takes off.
        if (m.onGround() && vy <= 0.0) {
            return -0.04; // grounded: keep contact without accumulating
        }
        // Example: a hop with vy 0.42 gives (0.42 - 0.08) * 0.98 = 0.3332 for this tick.
        return (vy - 0.08) * 0.98; // fall (and hop up) under gravity
    }

    /** Move by {@code delta}, then clear the velocity so momentum can't
     *  accumulate between moves. */
    static void moveBy(Mob m, Vec3 delta) {
        m.move(MoverType.SELF, delta);
        // Without this, the mob's own tick would apply any leftover velocity on top of the
        // scripted move.
        m.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Room for a hop: the bounding box raised about one block and nudged
     * forward along {@code dir} collides with nothing.
     */
    static boolean canHop(ServerLevel level, Mob m, Vec3 dir) {
        // The 1.05 rise clears a full block with a little margin. The 0.4 nudge checks the space
        // the mob hops into.
        AABB up = m.getBoundingBox().move(0.0, 1.05, 0.0).move(dir.x * 0.4, 0.0, dir.z * 0.4);
        return level.noCollision(m, up);
    }

    /**
     * The ground ahead along {@code yaw} is passable: at each of two steps
     * forward, either the box itself or the box raised about one block is
     * clear.
     */
    static boolean open(ServerLevel level, Mob m, float yaw) {
        Vec3 d = dir(yaw);
        AABB box = m.getBoundingBox();
        for (int i = 1; i <= 2; i++) {
            // The two probes sit 0.8 and 1.6 blocks ahead. The 0.02 lift keeps the box from
            // touching the floor it stands on.
            AABB at = box.move(d.x * i * 0.8, 0.02, d.z * i * 0.8);
            // A probe blocked at both foot height and one block up counts as a wall.
            if (!level.noCollision(m, at) && !level.noCollision(m, at.move(0.0, 1.05, 0.0))) {
                return false;
            }
        }
        return true;
    }

    /** Nearest loaded marker to the loco within {@code range} that is not
     *  removed and not already {@link #passed}. */
    @Nullable TrackMarkerEntity findMarker(ServerLevel level, double range) {
        TrackMarkerEntity best = null;
        // Starting at range squared means only markers strictly inside range qualify. On equal
        // distances the first one listed is kept.
        double bestD = range * range;
        for (TrackMarkerEntity mk : TrackMarkerEntity.loaded(level)) {
            if (mk.isRemoved() || passed.contains(mk.getUUID())) {
                continue;
            }
            double d = mk.distanceToSqr(loco);
            if (d < bestD) {
                bestD = d;
                best = mk;
            }
        }
        return best;
    }

    /** Chuff with the pitch alternating per beat. */
    static void chuffSound(ServerLevel level, Mob loco, int beat) {
        // Even beats play at pitch 1.0 and odd beats at 0.88.
        level.playSound(null, loco.getX(), loco.getY() + loco.getBbHeight(), loco.getZ(),
            MotionSounds.TRAIN_CHUFF.get(), SoundSource.NEUTRAL, 0.7F, (beat & 1) == 0 ? 1.0F : 0.88F);
    }

    /** Block {@code m} occupies. */
    static BlockPos feet(Mob m) {
        return m.blockPosition();
    }
}
