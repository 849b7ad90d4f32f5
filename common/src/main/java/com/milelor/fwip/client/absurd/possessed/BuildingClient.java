package com.milelor.fwip.client.absurd.possessed;

import com.milelor.fwip.dart.behavior.absurd.possessed.BuildingShape;
import com.milelor.fwip.dart.behavior.absurd.possessed.Ease;
import com.milelor.fwip.dart.behavior.absurd.possessed.HousePrison;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingEntity;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedClientHooks;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedParticles;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Everything the renderer and the client tick keep between frames, cached on the entity:
 *   - live block light, time-sliced (a full pass every ~4 frames for big shapes),
 *   - client-side block entities and hanging entities carried by the shape,
 *   - the walking-gait machinery: move-dir smoothing, hip positions, speed,
 *     walk-distance cycle, footfall edges,
 *   - idle life: blinks, window flicker, chimney smoke, and the waking/lifting sparks.
 */
final class BuildingClient {
    /** The single mesh the whole shape is rendered from (matches {@link #meshKey}). */
    @Nullable BuildingMesh mesh;

    String meshKey = "";

    /** A mesh being baked off-thread, and the key it is being baked for. */
    java.util.concurrent.@Nullable CompletableFuture<BuildingMesh> pendingMesh;

    String pendingKey = "";

    /** One packed light per shape cell. Time-sliced refresh for big bodies. */
    int[] light = new int[0];

    int lightCursor;

    /** A block entity assigned to a shape cell, re-created on the client. */
    final List<Be> blockEntities = new ArrayList<>();

    record Be(int cell, BlockEntity be) {}

    /** Client-side twins of carried hanging entities (paintings shown on their surfaces). */
    final List<Hang> hangings = new ArrayList<>();

    record Hang(Entity entity, BlockPos local) {}

    @Nullable String extraBuiltFrom; // extraData string we last built from (cheap change detector)

    @Nullable BuildingShape extraBuiltFor;

    /** Where we last built extras — they are rebuilt once the body has moved far enough. */
    @Nullable BlockPos extrasBuiltAt;

    // ----- gait -------------------------------------------------------------

    /** Distance walked along path (units), for the walk cycle. */
    double gaitDist;

    double prevGaitDist;

    Vec3 moveDir = new Vec3(1, 0, 0); // smoothed heading (XZ)

    float speed; // smoothed blocks/tick

    @Nullable Vec3 lastPos;

    /** Four hip pivot positions in local XZ above ground: [corner][x,z], and ground y. */
    final double[][] hips = new double[4][2];

    final double[] hipY = new double[4];

    /** Which legs are currently in swing (for footfall edges). */
    final boolean[] swinging = new boolean[4];

    // ----- idle life --------------------------------------------------------

    int nextBlink;

    int blinkUntil;

    int flickerCell = -1;

    int flickerUntil;

    int nextFlicker;

    int nextSmoke;

    int[] eyes = new int[0];

    List<Integer> windows = List.of();

    List<Integer> chimneys = List.of();

    int sparkDone; // waking sparks

    int lastWheelGrowth = -1; // growth percent last tick — wheel sparks

    int liftSparked; // lifting sparks

    /** Phase we last reacted to: shake onsets (wake kick, settling land, collapse start). */
    int lastPhase = -1;

    int lastPhaseTick;

    @Nullable BuildingShape lastShape;

    /** Above this many cells the light refresh is time-sliced instead of full. */
    static final int LIGHT_ALL = 8_192;

    /** Most cells sparked per tick. */
    private static final int SPARK_BUDGET = 40;

    /**
     * Creates the cache on first use and stores it on the entity, so later calls return the same
     * instance.
     */
    static BuildingClient of(PossessedBuildingEntity e) {
        if (e.clientCache instanceof BuildingClient c) {
            return c;
        }
        var created = new BuildingClient();
        e.clientCache = created;
        return created;
    }

    static void invalidate(PossessedBuildingEntity e) {
        if (e.clientCache instanceof BuildingClient c) {
            c.meshKey = "";
            c.extraBuiltFrom = null;
        }
    }

    static void clear() {}

    /** Helm hand animation state. */
    final HelmHands hands = new HelmHands();

    /** Per prisoner id: [chained at, spat at, clinked]. */
    final java.util.Map<Integer, int[]> chained = new java.util.HashMap<>();

    /** The looping suction sound, restarted whenever it has stopped while sucking. */
    @Nullable HouseSuckSound suckSound;

    /**
     * Per-frame-ish client work: light, phase cues, sparks, gait, idle life, extras, fx.
     */
    static void tick(PossessedBuildingEntity e) {
        // Only runs on a client level; elsewhere this is a no-op.
        if (!(e.level() instanceof net.minecraft.client.multiplayer.ClientLevel level)) {
            return;
        }

        BuildingClient c = of(e);
        BuildingShape s = e.shape();
        if (s.isEmpty()) {
            return;
        }

        // The order matters. ensureShapeData sizes the light array before updateLight writes it,
        // and updatePhaseCues resets the spark counters before the waking and lifting sparks read
        // them.
        c.ensureShapeData(e, s);
        c.updateLight(e, level, s);
        c.updatePhaseCues(e, level);
        if (e.phase() == PossessedBuildingEntity.Phase.WAKING) {
            c.wakeSparks(e, level, s);
        }
        if (e.phase() == PossessedBuildingEntity.Phase.LIFTING) {
            c.liftSparks(e, level, s);
        }
        c.updateGait(e, level);
        c.updateIdle(e, level, s);
        c.ensureExtras(e, level, s);
        c.hands.tick(e, e.now());
        c.wheelSparks(e, level);
        c.suctionFx(e, level);
        c.chainsFx(e, level);
    }

    /** Sparks off the wheel while its growth changes. */
    private void wheelSparks(
        PossessedBuildingEntity e,
        net.minecraft.client.multiplayer.ClientLevel level
    ) {
        float g = e.wheelGrowth(0);
        int gi = Math.round(g * 100);
        // The first tick only records a baseline (lastWheelGrowth starts at -1). After that,
        // sparks fire only when the rounded growth percent changes.
        boolean growing = gi != lastWheelGrowth && lastWheelGrowth >= 0;
        lastWheelGrowth = gi;
        if (!growing || e.helmSpot() == null) {
            return;
        }

        var rnd = level.getRandom();
        // Throttled: three sparks per tick at random points on the wheel disc.
        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * 360.0;
            double r = rnd.nextDouble() * 0.53 * g;
            // Lift reaches its full 1.0 once growth is 0.625 or more.
            double up = 1.0 * Math.min(1.0, g * 1.6);
            Vec3 w = e.helmWorld(0.55, up + Math.cos(Math.toRadians(a)) * r,
                Math.sin(Math.toRadians(a)) * r);
            level.addParticle(PossessedParticles.SPARK.get(), w.x, w.y, w.z, 0, 0.01, 0);
        }
    }

    /** The suction fx: the looping sound while sucking, wind streaming toward the
     * mouth, and ground-block particles flying toward it. */
    private void suctionFx(PossessedBuildingEntity e, net.minecraft.client.multiplayer.ClientLevel level) {
        boolean on = e.isSucking();
        // A new sound starts only when none exists or the last one has stopped; nothing restarts
        // while it still plays.
        if (on && (suckSound == null || suckSound.isStopped())) {
            suckSound = new HouseSuckSound(e);
            net.minecraft.client.Minecraft.getInstance().getSoundManager().play(suckSound);
        }
        if (!on) {
            return;
        }

        var rnd = level.getRandom();
        Vec3 m = e.mouthWorld();
        Vec3 f = e.mouthDir();
        // Without a dart instance the range defaults to 12 blocks.
        double range = PossessedBuildingDart.get() == null
            ? 12.0
            : PossessedBuildingDart.get().suctionRange();
        // Fade in over the first ticks of sucking.
        float ramp = Ease.clamp01((e.now() - e.suckTick()) / 10f);
        // Example: 5 ticks into sucking gives ramp 0.5 and round(3.5) = 4 particles; from 10 ticks
        // on, 7.
        int n = Math.round(7f * ramp);
        var side = new Vec3(-f.z, 0, f.x); // horizontal axis across the mouth direction
        for (int i = 0; i < n; i++) {
            // Particles spawn between 1.5 blocks and the full range out from the mouth.
            double d = 1.5 + rnd.nextDouble() * (range - 1.5);
            double spread = d * 0.55; // the cone widens with distance
            Vec3 at = m.add(f.scale(d))
                .add(side.scale((rnd.nextDouble() - 0.5) * 2 * spread))
                .add(0, (rnd.nextDouble() - 0.35) * spread, 0);
            // Streamed toward the mouth.
            level.addParticle(PossessedParticles.WIND.get(), at.x, at.y, at.z, m.x, m.y, m.z);
        }

        if (rnd.nextInt(3) == 0) { // bits of the ground fly toward the mouth
            double d = 1.0 + rnd.nextDouble() * range * 0.6;
            Vec3 at = m.add(f.scale(d)).add(side.scale((rnd.nextDouble() - 0.5) * d));
            // The ground block is sampled half a block below the entity's feet, under the spawn
            // point.
            BlockPos below = net.minecraft.core.BlockPos.containing(at.x, e.getY() - 0.5, at.z);
            net.minecraft.world.level.block.state.BlockState g = level.getBlockState(below);
            if (!g.isAir()) {
                // Horizontal speed points at the mouth at 0.35. The vertical speed is a fixed
                // 0.12.
                Vec3 v = m.subtract(at).normalize().scale(0.35);
                level.addParticle(new net.minecraft.core.particles.BlockParticleOption(
                    net.minecraft.core.particles.ParticleTypes.BLOCK, g),
                    at.x, e.getY() + 0.1, at.z, v.x, 0.12, v.z);
            }
        }
    }

    /** Chain clink as prisoners are reeled in, and the shatter burst when they are
     * spat out or leave the prison. */
    private void chainsFx(PossessedBuildingEntity e, net.minecraft.client.multiplayer.ClientLevel level) {
        Set<Integer> here = new HashSet<>();
        int reel = PossessedBuildingDart.get() == null
            ? 12
            : PossessedBuildingDart.get().chainReelTicks();
        for (LivingEntity p : e.prisoners()) {
            int slot = e.prisonerSlot(p);
            if (slot < 0) {
                continue;
            }

            here.add(p.getId());
            // The chained tick is refreshed every tick, so the clink waits from the latest chain
            // time. Example: reel 12 gives round(7.2) = 7 ticks.
            int[] st = chained.computeIfAbsent(p.getId(),
                k -> new int[] {e.prisonerChainedAt(p), 0, 0});
            st[0] = e.prisonerChainedAt(p);
            int spit = e.prisonerSpitAt(p);
            // A soft clink once, when the reel is mostly done.
            if (st[2] == 0 && e.now() - st[0] >= Math.round(reel * 0.6f)) {
                st[2] = 1;
                level.playLocalSound(p.getX(), p.getY() + p.getBbHeight() * 0.6, p.getZ(),
                    PossessedSounds.CHAIN_CLINK.get(), net.minecraft.sounds.SoundSource.NEUTRAL,
                    0.8f, 0.9f + level.getRandom().nextFloat() * 0.2f, false);
            }
            // st[1] stores the spit tick, so the shatter plays once per entry. An entry is dropped
            // when the prisoner leaves, so a re-chained prisoner starts fresh.
            if (spit != 0 && st[1] == 0) { // just spat — the shatter
                st[1] = spit;
                snapShards(e, level, p, slot);
            }
        }

        // Prisoners who left the prison without being spat (released, died) still shatter visibly.
        var it = chained.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            if (here.contains(en.getKey())) {
                continue;
            }
            // The shatter here needs a nonzero spit tick never seen, and the entity still loaded
            // in the level. The entry is removed either way.
            if (en.getValue()[1] == 0
                && level.getEntity(en.getKey()) instanceof LivingEntity p) {
                // The visual hook value minus one gives the slot; negative results are clamped to
                // slot 0 below.
                int slot = PossessedClientHooks.visual.applyAsInt(p, "fwip:house_slot") - 1;
                snapShards(e, level, p, Math.max(0, slot));
            }
            it.remove();
        }
    }

    private static void snapShards(PossessedBuildingEntity e,
        net.minecraft.client.multiplayer.ClientLevel level, Entity p, int slot) {
        var rnd = level.getRandom();
        List<HousePrison.Slot> slots = e.prisonSlots();
        // Shards fly out along every chain between the slot's anchors and the
        // prisoner, plus at the prisoner itself.
        var points = new java.util.ArrayList<Vec3>();
        Vec3 c = p.getBoundingBox().getCenter();
        points.add(c);
        // An out-of-range slot gives shards only at the prisoner's centre. Otherwise each anchor
        // adds 3 points at 1/4, 1/2 and 3/4 along its chain.
        if (slot < slots.size()) {
            for (Vec3 a : slots.get(slot).anchors()) {
                Vec3 w = e.localToWorld(a.x, a.y, a.z);
                for (int k = 1; k <= 3; k++) {
                    points.add(w.lerp(c, k / 4.0));
                }
            }
        }

        for (Vec3 at : points) {
            for (int i = 0; i < 3; i++) {
                level.addParticle(PossessedParticles.CHAIN_SHARD.get(), at.x, at.y, at.z,
                    (rnd.nextDouble() - 0.5) * 0.25, 0.08 + rnd.nextDouble() * 0.15,
                    (rnd.nextDouble() - 0.5) * 0.25);
            }
        }
    }

    private void ensureShapeData(PossessedBuildingEntity e, BuildingShape s) {
        // Work is skipped only when the shape is the same instance and the light array already
        // matches its size.
        if (s == lastShape && light.length == s.size()) {
            return;
        }

        lastShape = s;
        if (light.length != s.size()) {
            light = new int[s.size()];
        }

        lightCursor = -1; // shape changed — full refresh
        computeHips(s);
        windows = new ArrayList<>();
        var isWindow = new HashMap<net.minecraft.world.level.block.Block, Boolean>();
        for (int i = 0; i < s.size(); i++) {
            var st = s.cell(i).state();
            // The answer is cached per Block, so every state of that block reuses the result
            // computed for the first state seen.
            if (isWindow.computeIfAbsent(st.getBlock(), b -> BuildingShape.isWindow(st))) {
                windows.add(i);
            }
        }
        chimneys = s.chimneys();
        eyes = pickEyes(e, s, windows);
    }

    /** Hips at the shape's four corners, ground taken from the chosen column. */
    void computeHips(BuildingShape s) {
        double[][] corners = {{0, 0}, {s.sx(), 0}, {0, s.sz()}, {s.sx(), s.sz()}};
        for (int k = 0; k < 4; k++) {
            // Nearest shape column to the corner, favouring low bases — keeps the hip over a real block.
            var best = Double.MAX_VALUE;
            for (int x = 0; x < s.sx(); x++) {
                for (int z = 0; z < s.sz(); z++) {
                    int b = s.baseY(x, z);
                    if (b < 0) {
                        continue;
                    }

                    double cx = x + 0.5, cz = z + 0.5;
                    // Squared distance plus 4 per block of base height. For corner (0,0), cell
                    // (0,0) with base 2 scores 0.5 + 8 = 8.5, which loses to cell (2,0) with base
                    // 0 at 6.25 + 0.25 = 6.5. Columns with a negative base are skipped; if none
                    // qualify, the hip keeps its previous values.
                    double d = (cx - corners[k][0]) * (cx - corners[k][0])
                        + (cz - corners[k][1]) * (cz - corners[k][1]) + b * 4;
                    if (d < best) {
                        best = d;
                        hips[k][0] = cx;
                        hips[k][1] = cz;
                        hipY[k] = b;
                    }
                }
            }
        }
    }

    /** Two eyes: the two windows nearest a point just above the mouth. */
    private static int[] pickEyes(PossessedBuildingEntity e, BuildingShape s, List<Integer> windows) {
        Vector3fc m = e.mouthPoint();
        var sorted = new ArrayList<>(windows);
        // Windows are ranked by squared distance to a point 1.5 above the mouth.
        sorted.sort((a, b) -> Double.compare(dist(s, a, m.x(), m.y() + 1.5, m.z()),
            dist(s, b, m.x(), m.y() + 1.5, m.z())));
        // With fewer than two windows there are fewer eyes, possibly none.
        return sorted.stream().limit(2).mapToInt(Integer::intValue).toArray();
    }

    private static double dist(BuildingShape s, int i, double x, double y, double z) {
        BlockPos p = s.cell(i).local();
        double dx = p.getX() + 0.5 - x, dy = p.getY() + 0.5 - y, dz = p.getZ() + 0.5 - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Time-sliced live light. Small bodies refresh fully every frame; big ones rotate. */
    private void updateLight(PossessedBuildingEntity e, net.minecraft.client.multiplayer.ClientLevel level,
        BuildingShape s) {
        Vec3 o = e.bodyOrigin();
        int r = e.rot();
        boolean drifted = e.isDrifted();
        net.minecraft.core.BlockPos.MutableBlockPos m = new net.minecraft.core.BlockPos.MutableBlockPos();
        int n = s.size();
        int from = 0;
        int count = n;
        // Time slicing starts only once a full pass has run; lightCursor is -1 right after a shape
        // change, which forces one full pass. Example: 20,000 cells gives max(8192, 5000) = 8192
        // cells per frame, so a sweep takes 3 frames; 40,000 cells gives 10,000 per frame, so 4
        // frames.
        if (n > LIGHT_ALL && lightCursor >= 0) {
            count = Math.max(LIGHT_ALL, (n + 3) / 4); // full sweep every ~4 frames
            from = lightCursor % n;
        }

        for (int k = 0; k < count; k++) {
            int i = (from + k) % n;
            if (drifted) {
                // Drifted bodies sample the world's light at each cell's own world position.
                BlockPos lp = s.cell(i).local();
                Vec3 w = e.localToWorld(lp.getX() + 0.5, lp.getY() + 0.5, lp.getZ() + 0.5);
                m.set(net.minecraft.util.Mth.floor(w.x), net.minecraft.util.Mth.floor(w.y),
                    net.minecraft.util.Mth.floor(w.z));
                light[i] = net.minecraft.util.LightCoordsUtil.pack(
                    level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, m),
                    level.getBrightness(net.minecraft.world.level.LightLayer.SKY, m));
            } else {
                BlockPos rp = s.rotated(s.cell(i).local(), r);
                m.set(net.minecraft.util.Mth.floor(o.x + rp.getX() + 0.5),
                    net.minecraft.util.Mth.floor(o.y + rp.getY() + 0.5),
                    net.minecraft.util.Mth.floor(o.z + rp.getZ() + 0.5));
                light[i] = net.minecraft.util.LightCoordsUtil.pack(
                    level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, m),
                    level.getBrightness(net.minecraft.world.level.LightLayer.SKY, m));
            }
        }

        // Math.max(1, n) keeps the modulo defined for an empty shape. The cursor wraps, so the
        // next frame resumes right after the last refreshed cell.
        lightCursor = (from + count) % Math.max(1, n);
        // Live overrides on top of the cached baseline.
        int now = e.now();
        if (now < blinkUntil) {
            for (int eye : eyes) {
                if (eye < light.length) {
                    // Blinking eyes are dimmed to block 0, sky 2 on top of the sampled light.
                    light[eye] = net.minecraft.util.LightCoordsUtil.pack(0, 2);
                }
            }
        }
        if (now < flickerUntil && flickerCell >= 0 && flickerCell < light.length) {
            light[flickerCell] = 15728880; // full bright
        }
    }

    /** One-shot cues on phase switches: wake kick, settle land, collapse start. */
    private void updatePhaseCues(PossessedBuildingEntity e, net.minecraft.client.multiplayer.ClientLevel level) {
        int phase = e.phase().ordinal();
        int age = e.age();
        if (phase != lastPhase) {
            var p = net.minecraft.client.Minecraft.getInstance().player;
            double d = p == null
                ? 999
                : Math.sqrt(p.distanceToSqr(e.getX(), e.getY() + e.lift(0), e.getZ()))
                - e.radius();
            // The wake shake only fires if the switch to WAKING is seen within its first 4 ticks.
            // A client that joins later in the phase gets no kick.
            if (e.phase() == PossessedBuildingEntity.Phase.WAKING && age < 4) {
                boolean restand = (e.flags() & 1) != 0; // standing up again: a lighter shake
                PossessedShake.start(d, restand ? 0.5f : 1f, Math.round(e.phaseLength() * 0.15f) + 8);
            } else if (e.phase() == PossessedBuildingEntity.Phase.SAT
                && lastPhase == PossessedBuildingEntity.Phase.SETTLING.ordinal()) {
                PossessedShake.start(d, 0.45f, 8);
            }
            lastPhase = phase;
            lastPhaseTick = e.now();
            // Each new phase restarts both spark sweeps from cell 0.
            sparkDone = 0;
            liftSparked = 0;
        }

        if (e.phase() == PossessedBuildingEntity.Phase.COLLAPSING
            && age == Math.round(e.phaseLength() * 0.7f)) {
            var p = net.minecraft.client.Minecraft.getInstance().player;
            double d = p == null
                ? 999
                : Math.sqrt(p.distanceToSqr(e.getX(), e.getY(), e.getZ())) - e.radius();
            PossessedShake.start(d, 1.1f, 12);
        }
    }

    /**
     * Waking sparks: spread over the shape's cells during the first 30% of the phase,
     * purely visual, capped per frame.
     */
    private void wakeSparks(PossessedBuildingEntity e, net.minecraft.client.multiplayer.ClientLevel level,
        BuildingShape s) {
        int len = e.phaseLength();
        // The sweep completes at 30% of the phase. Example: length 100 gives 30 ticks, so at age
        // 15 half the cells have sparked. Math.max(1, …) avoids dividing by zero on very short
        // phases.
        float t = (float) e.age() / Math.max(1, Math.round(len * 0.3f));
        int upTo = Math.min(s.size(), (int) (Ease.clamp01(t) * s.size()));
        sparkRange(e, level, s, sparkDone, upTo);
        sparkDone = Math.max(sparkDone, upTo);
    }

    /** Lifting sparks over the newly-lifted cell range, capped per frame. */
    private void liftSparks(PossessedBuildingEntity e, net.minecraft.client.multiplayer.ClientLevel level,
        BuildingShape s) {
        int upTo = Math.min(s.size(), e.progress());
        sparkRange(e, level, s, liftSparked, upTo);
        liftSparked = Math.max(liftSparked, upTo);
    }

    private static void sparkRange(PossessedBuildingEntity e, net.minecraft.client.multiplayer.ClientLevel level,
        BuildingShape s, int from, int to) {
        if (to <= from) {
            return;
        }

        var rnd = level.getRandom();
        int span = to - from;
        // At most SPARK_BUDGET cells spark per tick. Callers then advance their counter to `to`,
        // so cells skipped in a large jump are never revisited. Random picks may repeat.
        int count = Math.min(span, SPARK_BUDGET);
        for (int k = 0; k < count; k++) {
            // Over budget: pick random cells in the range so the sparks read scattered.
            int i = span <= SPARK_BUDGET ? from + k : from + rnd.nextInt(span);
            BlockPos p = s.cell(i).local();
            for (int j = 0; j < 2; j++) { // two flecks per cell
                Vec3 w = e.localToWorld(p.getX() - 0.05 + rnd.nextDouble() * 1.1,
                    p.getY() - 0.05 + rnd.nextDouble() * 1.1, p.getZ() - 0.05 + rnd.nextDouble() * 1.1);
                level.addParticle(PossessedParticles.SPARK.get(), w.x, w.y, w.z,
                    (rnd.nextDouble() - 0.5) * 0.02, 0.015, (rnd.nextDouble() - 0.5) * 0.02);
            }
        }
    }

    /** Walk-distance cycle, smoothed heading, speed — and detect footfall edges. */
    private void updateGait(PossessedBuildingEntity e, net.minecraft.client.multiplayer.ClientLevel level) {
        Vec3 pos = e.position();
        prevGaitDist = gaitDist;
        if (lastPos != null) {
            double dx = pos.x - lastPos.x, dz = pos.z - lastPos.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // The walk distance and heading only accept steps between 0.001 and 2 blocks. Speed
            // below still updates, with d capped at 0.5, so a teleport adds at most 0.15 to the
            // smoothed speed.
            if (d > 0.001 && d < 2.0) { // skip teleport snaps
                gaitDist += d;
                // Smoothed steering direction.
                var dir = new Vec3(dx / d, 0, dz / d);
                moveDir = moveDir.scale(0.6).add(dir.scale(0.4)).normalize();
            }
            // Exponential smoothing. A steady 0.2 blocks/tick converges to 0.2, and each tick
            // keeps 70% of the old value.
            speed = speed * 0.7f + (float) Math.min(0.5, d) * 0.3f;
        }
        lastPos = pos;
        // When not standing or nearly still, the swing flags are left as they were, so the first
        // footfall after resuming depends on the last flags stored.
        if (e.phase() != PossessedBuildingEntity.Phase.STANDING || speed < 0.02f) {
            return;
        }

        double stride = stride(e);
        for (int k = 0; k < 4; k++) {
            // Diagonal pairs gaiting together: legs 0&3 in phase, 1&2 half a cycle out.
            double p = legPhase(k, gaitDist, stride);
            // A footfall is the swing→stance edge, where the phase wraps from ≥0.5 back below 0.5.
            // With stride 0.6, legs 0 and 3 land at 0, 1.2, 2.4 … units walked, and legs 1 and 2
            // at 0.6, 1.8 ….
            boolean swing = p >= 0.5;
            if (swinging[k] && !swing) {
                footfall(e, level, k);
            }
            swinging[k] = swing;
        }
    }

    /** Walk-cycle stride in units: one leg's footfall segment. */
    static double stride(PossessedBuildingEntity e) {
        // The stride never goes below 0.6. Example: legLength 2 gives 1.1.
        return Math.max(0.6, e.legLength() * 0.55);
    }

    /** One leg's gait phase in [0,1) at the given distance: where leg k's contact
     * fires is where dist is a whole multiple of 2·stride (+stride for legs 1&2). */
    static double legPhase(int leg, double dist, double stride) {
        double p = dist / (2.0 * stride) + ((leg == 0 || leg == 3) ? 0.0 : 0.5);
        // Subtracting floor keeps the result in [0,1) for negative distances too.
        return p - Math.floor(p);
    }

    /** A footfall: step sound, chips kicked up at the hip column's base, and a small shake. */
    private void footfall(PossessedBuildingEntity e, net.minecraft.client.multiplayer.ClientLevel level, int k) {
        Vec3 foot = footWorld(e, k);
        BlockPos below = net.minecraft.core.BlockPos.containing(foot.x, e.getY() - 0.2, foot.z);
        net.minecraft.world.level.block.state.BlockState g = level.getBlockState(below);
        // Bigger bodies step louder and deeper.
        float size = net.minecraft.util.Mth.clamp(e.shape().size() / 200f, 0.3f, 1f);
        level.playLocalSound(foot.x, e.getY(), foot.z, PossessedSounds.STEP.get(),
            net.minecraft.sounds.SoundSource.NEUTRAL, 0.5f + 0.6f * size,
            0.85f + level.getRandom().nextFloat() * 0.25f - size * 0.15f, false);
        if (!g.isAir()) {
            for (int i = 0; i < 6; i++) {
                level.addParticle(
                    new net.minecraft.core.particles.BlockParticleOption(
                        net.minecraft.core.particles.ParticleTypes.BLOCK, g),
                    foot.x + (level.getRandom().nextDouble() - 0.5) * 0.6,
                    e.getY() + 0.05,
                    foot.z + (level.getRandom().nextDouble() - 0.5) * 0.6,
                    (level.getRandom().nextDouble() - 0.5) * 0.1, 0.05,
                    (level.getRandom().nextDouble() - 0.5) * 0.1);
            }
        }
        var p = net.minecraft.client.Minecraft.getInstance().player;
        if (p != null) {
            PossessedShake.start(Math.sqrt(p.distanceToSqr(foot.x, e.getY(), foot.z)), 0.12f * size, 5);
        }
    }

    /** World position of leg k's hip (also the foot's plant point). */
    Vec3 footWorld(PossessedBuildingEntity e, int k) {
        Vec3 w = e.localToWorld(hips[k][0], 0, hips[k][1]);
        // The plant point always uses the entity's own Y, whatever the hip's ground height.
        return new Vec3(w.x, e.getY(), w.z);
    }

    /** Blinks, window flicker and chimney smoke while standing unhurt. */
    private void updateIdle(PossessedBuildingEntity e, net.minecraft.client.multiplayer.ClientLevel level,
        BuildingShape s) {
        int now = e.now();
        var rnd = level.getRandom();
        // Idle life needs standing, no hurt time, and more than 40 ticks since the last bite.
        // Otherwise the timers are left untouched.
        boolean happy = e.phase() == PossessedBuildingEntity.Phase.STANDING
            && e.hurtTime == 0 && now - e.biteTick() > 40;
        if (!happy) {
            return;
        }

        if (now >= nextBlink) {
            blinkUntil = now + 3;
            // One blink in four is followed by another 6 ticks later; otherwise the next blink
            // comes in 60 to 159 ticks.
            nextBlink = now + (rnd.nextInt(4) == 0 ? 6 : 60 + rnd.nextInt(100)); // occasional double-blink
        }

        if (now >= nextFlicker && !windows.isEmpty()) {
            flickerCell = windows.get(rnd.nextInt(windows.size()));
            flickerUntil = now + 2 + rnd.nextInt(3);
            nextFlicker = now + 40 + rnd.nextInt(80);
        }

        if (now >= nextSmoke && !chimneys.isEmpty()) {
            nextSmoke = now + 25 + rnd.nextInt(45);
            int puffs = Math.min(16, chimneys.size());
            for (int k = 0; k < puffs; k++) {
                // With 16 chimneys or fewer, each puffs once in order. Above that, 16 random picks
                // that may repeat.
                int i = chimneys.size() <= 16 ? chimneys.get(k) : chimneys.get(rnd.nextInt(chimneys.size()));
                BlockPos p = s.cell(i).local();
                Vec3 w = e.localToWorld(p.getX() + 0.5, p.getY() + 1.05, p.getZ() + 0.5);
                level.addParticle(PossessedParticles.SMOKE.get(), w.x, w.y, w.z, 0, 0.02, 0);
            }
        }
    }

    // ----- extras (block entities + hangings) -------------------------------

    private void ensureExtras(PossessedBuildingEntity e, net.minecraft.client.multiplayer.ClientLevel level,
        BuildingShape s) {
        String data = e.extraData();
        BlockPos here = e.blockPosition();
        // Rebuild on real changes, or once the body has moved far from where we last built.
        boolean moved = extrasBuiltAt == null || extrasBuiltAt.distManhattan(here) > 24;
        // Strings are compared by reference, not by contents, so a fresh extraData string with the
        // same text still counts as a change and rebuilds the extras. A different shape instance,
        // or moving more than 24 blocks (Manhattan) from the last build spot, also rebuilds.
        if (data == extraBuiltFrom && s == extraBuiltFor && !moved) {
            return;
        }

        extraBuiltFrom = data;
        extraBuiltFor = s;
        extrasBuiltAt = here;
        blockEntities.clear();
        hangings.clear();
        var extra = PossessedBuildingEntity.parseExtra(data);
        Map<Integer, CompoundTag> tags = new HashMap<>();
        for (var t : extra.getListOrEmpty("be")) {
            if (t instanceof CompoundTag c) {
                // Entries without an "i" index land under -1, which no cell index matches.
                c.getCompound("t").ifPresent(tag -> tags.put(c.getIntOr("i", -1), tag));
            }
        }

        for (int i = 0; i < s.size(); i++) {
            var st = s.cell(i).state();
            if (!st.hasBlockEntity()) {
                continue;
            }

            // Block entities sit at the entity's block position plus the unrotated local offset.
            BlockPos at = here.offset(s.cell(i).local());
            var be = PossessedBuildingEntity.clientBlockEntity(level, at, st, tags.get(i));
            if (be != null) {
                blockEntities.add(new Be(i, be));
            }
        }

        for (var h : PossessedBuildingEntity.hangingOf(extra)) {
            var type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(h.type());
            try {
                var ent = net.minecraft.world.entity.EntityType.create(type,
                    net.minecraft.world.level.storage.TagValueInput.create(
                        net.minecraft.util.ProblemReporter.DISCARDING, level.registryAccess(), h.data()),
                    level, net.minecraft.world.entity.EntitySpawnReason.LOAD).orElse(null);
                if (ent instanceof net.minecraft.world.entity.decoration.HangingEntity hanging) {
                    // At most four quarter turns. If the facing still does not match, the hanging
                    // is kept as it is.
                    for (int k = 0; k < 4
                        && hanging.getDirection() != h.facing(); k++) {
                        hanging.rotate(net.minecraft.world.level.block.Rotation.CLOCKWISE_90);
                    }

                    // The twin is positioned at its local coordinates, not at a world position.
                    hanging.setPos(h.local().getX(), h.local().getY(), h.local().getZ());
                    hangings.add(new Hang(hanging, h.local()));
                }
            } catch (RuntimeException ignored) {}
        }
    }
}
