/*
 * Presents one stage entity on the client. The first ticks build the audience once the stage's
 * list of entity type ids has synced. After that, each tick swings the spotlights, eases every
 * member toward its seat, starts whispers, drives the murmur loop and prunes cracks. Each frame,
 * extractMembers turns that tick state into poses and render states, so members must have been
 * placed by tick before they are drawn. One random stream, seeded from the stage seed, feeds
 * build, whispers, crack and bouquet, so the order of those calls decides what each draws.
 */
package com.milelor.fwip.client.absurd.stagefright;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.mind.KeyframeAnimation;
import com.milelor.fwip.client.render.Ease;
import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.config.ClientPrefs;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageAttack;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageEntity;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageFrightDart;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageParticles;
import com.milelor.fwip.dart.behavior.body.ConfettiDart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client-side presentation of a stage: the spotlights, the audience dummies and their
 * poses, the floor decals and cracks, the bouquet particles and the crowd murmur.
 */
final class StageView {
    static final String AUDIENCE_VISUAL = "fwip:stage_audience";
    /**
     * The visuals map set on each member's dummy id every tick and replaced by an empty map in
     * dispose.
     */
    private static final Map<String, Integer> AUDIENCE_MARK = Map.of(AUDIENCE_VISUAL, 1);

    /** Negative ids for client-only audience dummies, counting down. */
    private static int nextDummyId = -1_700_000_000;

    /**
     * Cached from the stage so the lights and seats keep their layout even if other stage values
     * change.
     */
    final int stageId;
    final StageEntity stage;
    /** Last performer id seen, so changes can be reported to StageClient. */
    int performerId = -1;
    final int seed;
    /**
     * Shared by build (three draws per member), whispers, crack and bouquet.
     */
    final RandomSource random;

    /**
     * Holds only seats whose entity type resolved, so a member's list index and its seat can
     * differ.
     */
    final List<Member> members = new ArrayList<>();
    /**
     * Stays false while the stage's audience list is empty, so build is retried on each tick until
     * it fills.
     */
    private boolean built;

    /**
     * Length is fixed at construction: the configured spotlight count, at least 1, or 3 without a
     * config.
     */
    final Light[] lights;
    final TerrainDecal marker = new TerrainDecal();
    final TerrainDecal pool = new TerrainDecal();
    final TerrainDecal.Mapping markerMap = new TerrainDecal.Mapping();
    final TerrainDecal.Mapping poolMap = new TerrainDecal.Mapping();
    /**
     * Each crack is dropped by tick once more than its fade ticks have passed since it was made.
     */
    final List<Crack> cracks = new ArrayList<>();
    private @Nullable StageMurmurSound murmur;

    /**
     * Counts this view's tick calls, not game time; it paces seat ground probes and whisper
     * chances.
     */
    int ticks;
    /**
     * Game time at construction, compared with phaseStart to tell whether this view saw a phase
     * begin.
     */
    final long bornAt;
    /** Created more than a few ticks into a phase other than setup: the show was already running. */
    final boolean bornDuringShow;
    /** 0→1 murmur loudness, eased. */
    float murmurVolume;

    StageView(StageEntity stage) {
        this.stage = stage;
        stageId = stage.getId();
        seed = stage.seed();
        this.random = RandomSource.create(seed);
        StageFrightDart d = StageFrightDart.get();
        int n = d == null ? 3 : Math.max(1, d.spotlights.i());
        this.lights = new Light[n];
        for (int i = 0; i < n; i++) lights[i] = new Light(i);
        this.bornAt = stage.level().getGameTime();
        // Example: the phase starts at time 100 and the view is made at 104, so 4 > 5 is false;
        // made at 106, it is true.
        this.bornDuringShow = stage.phase() != StageEntity.SETTING
                && bornAt - stage.phaseStart() > 5;
    }

    /**
     * One audience seat: its type, an optional living dummy, an eased position and yaw, and four
     * pose channels rebuilt every frame.
     */
    static final class Member {
        final int seat, row;
        final EntityType<?> type;
        final @Nullable LivingEntity dummy;
        final int dummyId;
        @Nullable EntityRenderer<?, ?> renderer;
        @Nullable EntityRenderState state;
        double x, y, z, px, py, pz;
        float yaw, prevYaw;
        final float phase, lag;
        /**
         * Long.MIN_VALUE means no throw yet; threw sets it to the current game time.
         */
        long throwAt = Long.MIN_VALUE;
        /**
         * whisper counts the ticks left in a whisper; whisperDir is +1 or -1 and mirrors the pose
         * so the two neighbours face each other.
         */
        int whisper, whisperDir;
        boolean placed;
        /**
         * groundY starts as NaN so the first tick always probes the seat's ground.
         */
        double groundX, groundZ, groundY = Double.NaN;
        int groundTick;
        final KeyframeAnimation.Pose body = new KeyframeAnimation.Pose();
        final KeyframeAnimation.Pose leftArm = new KeyframeAnimation.Pose();
        final KeyframeAnimation.Pose rightArm = new KeyframeAnimation.Pose();
        final KeyframeAnimation.Pose head = new KeyframeAnimation.Pose();
        /** Per-frame playback. */
        float alpha, armWeight;
        /** This seat slow-claps during the bow. */
        boolean clapper;

        Member(int seat, int row, EntityType<?> type,
               @Nullable LivingEntity dummy, int dummyId, RandomSource r) {
            this.seat = seat;
            this.row = row;
            this.type = type;
            this.dummy = dummy;
            this.dummyId = dummyId;
            // Three draws in a fixed order: an offset of 0–200 ticks into the idle animation, a
            // per-tick easing fraction of 0.08–0.16, and a one-in-three chance to slow-clap.
            this.phase = r.nextFloat() * 200f;
            this.lag = 0.08f + r.nextFloat() * 0.08f;
            this.clapper = r.nextInt(3) == 0;
        }
    }

    /** One spotlight: stands on the ring, swings toward the performer and narrows
     *  while an attack is telegraphed. */
    static final class Light {
        final int index;
        /**
         * baseY starts as NaN so the first tick always probes the ground.
         */
        double baseX, baseY = Double.NaN, baseZ;
        /**
         * door 1 is the full beam and eases toward 0.35 while narrowed; the prev values are last
         * tick's for frame interpolation.
         */
        float yaw, pitch, prevYaw, prevPitch, door = 1f, prevDoor = 1f;
        double lensX, lensY, lensZ, aimX, aimY, aimZ;
        /**
         * False until the first tick, which snaps straight to the target instead of easing.
         */
        boolean aimed;
        private long groundAt = Long.MIN_VALUE;

        Light(int index) {
            this.index = index;
        }

        /**
         * Places the light on a ring of spotlightDistance blocks (8 without config) at an angle
         * from the seed, index and count, then aims and eases it toward the target.
         */
        void tick(StageView v, ClientLevel level, @Nullable LivingEntity p,
                  double cx, double cy, double cz, boolean narrow) {
            StageFrightDart d = v.cfg();
            double dist = d == null ? 8.0 : d.spotlightDistance.d();
            double a = StageEntity.lightAngle(v.seed, index, v.lights.length);
            baseX = cx + Math.cos(a) * dist;
            baseZ = cz + Math.sin(a) * dist;
            // Re-probe the ground every 10 ticks, or when it is far from the stage height.
            long now = level.getGameTime();
            // Example: stage height 64 and a base probed at 68 gives |68 − 64| = 4 > 3, so it
            // probes again this tick.
            if (Double.isNaN(baseY) || now - groundAt >= 10 || Math.abs(baseY - cy) > 3.0) {
                baseY = StageEntity.ground(level, baseX, cy, baseZ);
                groundAt = now;
            }

            // During the death show, or without a performer, aim at the stage centre.
            double tx, ty, tz;
            if (v.stage.phase() == StageEntity.DEATH || p == null) {
                tx = cx; ty = cy + 0.05; tz = cz;
            } else {
                tx = p.getX();
                ty = p.getY() + p.getBbHeight() * 0.55; // a little above mid-height
                tz = p.getZ();
            }
            aimX = tx; aimY = ty; aimZ = tz;

            // The lamp sits 1.5 blocks above its base; the lens is a step in front of it.
            double px = baseX, py = baseY + 1.5, pz = baseZ;
            double dx = tx - px, dy = ty - py, dz = tz - pz;
            // With dx = 0 and dz = 1 (target toward +z), atan2(0, −1) gives 180°, and the forward
            // vector below yields fx = 0, fz = 1, so yaw and forward agree.
            float wantYaw = (float) (Mth.atan2(-dx, -dz) * Mth.RAD_TO_DEG);
            float wantPitch = (float) (Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * Mth.RAD_TO_DEG);

            prevYaw = yaw;
            prevPitch = pitch;
            prevDoor = door;
            if (!aimed) {
                yaw = wantYaw;
                pitch = wantPitch;
                aimed = true;
            } else {
                // The fraction of the remaining turn taken each tick: 100° off at 0.30 turns 30°
                // this tick; during the death show only 12°.
                float k = v.stage.phase() == StageEntity.DEATH ? 0.12f : 0.30f;
                yaw += Mth.wrapDegrees(wantYaw - yaw) * k;
                pitch += (wantPitch - pitch) * k;
                // prevYaw may sit across the ±180 seam: unwrap it into the same turn.
                prevYaw = yaw - Mth.wrapDegrees(yaw - prevYaw);
            }
            // Narrow the beam while an attack is telegraphed.
            float wantDoor = narrow ? 0.35f : 1.0f;
            // Closes 30% of the gap per tick: from 1 toward 0.35, one tick gives 0.805.
            door += (wantDoor - door) * 0.3f;

            float yr = yaw * Mth.DEG_TO_RAD, pr = pitch * Mth.DEG_TO_RAD;
            // Unit forward vector from yaw and pitch, so the lens sits 0.4 blocks along the beam
            // from the lamp.
            double fx = -Mth.sin(yr) * Mth.cos(pr), fy = Mth.sin(pr), fz = -Mth.cos(yr) * Mth.cos(pr);
            lensX = px + fx * 0.4;
            lensY = py + fy * 0.4;
            lensZ = pz + fz * 0.4;
        }
    }

    /**
     * A floor crack with its own decal. at is the game time it was made and fade is its lifetime
     * in ticks; yaw is a random rotation.
     */
    static final class Crack {
        final Vec3 pos;
        final double radius;
        final long at;
        final int fade;
        final float yaw;
        final TerrainDecal decal = new TerrainDecal();
        final TerrainDecal.Mapping map = new TerrainDecal.Mapping();

        Crack(Vec3 pos, double radius, long at, int fade, float yaw) {
            this.pos = pos;
            this.radius = radius;
            this.at = at;
            this.fade = fade;
            this.yaw = yaw;
        }
    }

    /** Creates the audience dummies once the stage's audience list is available. */
    private void build(ClientLevel level) {
        List<Identifier> ids = stage.audience();
        if (ids.isEmpty()) return; // not synced yet; try again next tick
        built = true;
        StageFrightDart d = StageFrightDart.get();
        // Rows default to 4 without config and are at least 1, which keeps the row formula below
        // from dividing into nothing.
        int rows = d == null ? 4 : Math.max(1, d.audienceRows.i());
        int n = ids.size();
        for (int i = 0; i < n; i++) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE
                    .getOptional(ids.get(i)).orElse(null);
            LivingEntity dummy = null;
            // An id is taken for every listed type, even one that never becomes a member.
            int dummyId = nextDummyId--;
            if (type != null) {
                try {
                    Entity e =
                            type.create(level, EntitySpawnReason.LOAD);
                    if (e instanceof LivingEntity l) {
                        dummy = l;
                        l.setId(dummyId);
                        l.setSilent(true);
                        // Silenced, and for mobs AI is off, so the copy only serves as a render
                        // source.
                        if (l instanceof Mob m) m.setNoAi(true);
                    } else if (e != null) {
                        // A non-living entity cannot serve as a dummy, so it is discarded and
                        // dummy stays null.
                        e.discard();
                    }
                } catch (RuntimeException ex) {
                    Fwip.LOGGER.debug("Stage Fright: no audience copy of {}: {}", ids.get(i), ex.toString());
                }
            }
            if (type == null) continue; // type unknown to this client: no member for this seat
            // dummy may be null: the type exists but no living copy could be created.
            // The seat is still kept; a dummy-less member is simply never drawn.
            Member m = new Member(i, Math.min(rows - 1, i * rows / Math.max(1, n)), type, dummy, dummyId, random);
            members.add(m);
            if (dummy != null) {
                // Only members with a dummy get visuals and StageClient registration here; tick
                // re-sets the visuals for all members on each tick.
                ClientState.setVisuals(dummyId, AUDIENCE_MARK);
                StageClient.registerMember(m, this);
            }
        }
    }

    /** Full teardown of the members, their registrations and the murmur. */
    void dispose() {
        // Clears visuals and unregisters every member, including dummy-less ones. built stays
        // true, so a later tick does not rebuild.
        for (Member m : members) {
            ClientState.setVisuals(m.dummyId, Map.of());
            StageClient.unregisterMember(m);
        }
        members.clear();
        StageClient.forget(this);
        if (murmur != null) murmur.finish();
        murmur = null;
    }

    /**
     * Ticks elapsed since gameTime plus the partial tick: now 120, start 100, pt 0.5 gives 20.5.
     */
    float since(int gameTime, float pt) {
        return stage.level().getGameTime() - gameTime + pt;
    }

    /**
     * May return null; every caller here falls back to fixed defaults.
     */
    StageFrightDart cfg() {
        return StageFrightDart.get();
    }

    int settingTicks() {
        StageFrightDart d = cfg();
        // 20 without config, at least 1 so it is safe to divide by.
        return d == null ? 20 : Math.max(1, d.settingTicks.i());
    }

    /** Ticks into the closing phase until the last row has faded out. */
    float lightsOffAt() {
        StageFrightDart d = cfg();
        int rows = d == null ? 4 : Math.max(1, d.audienceRows.i());
        int delay = d == null ? 8 : Math.max(1, d.rowFadeDelay.i());
        int fade = d == null ? 10 : d.rowFadeTicks.i();
        int lead = stage.phase() == StageEntity.CURTAIN
                ? (d == null ? 30 : Math.max(1, d.bowTicks.i()))
                : (d == null ? 30 : d.deathGaspTicks.i());
        // With defaults in the curtain phase: 30 + 4·8 + 10 = 72 ticks. The row fade and death
        // gasp values are not clamped.
        return lead + rows * delay + fade;
    }

    /** The phase's rise/fall envelope for staggered member #i. */
    float rise(int i, float pt) {
        byte phase = stage.phase();
        // Opening case: phase 0, or the first 14 ticks of phase 1 for a view that saw the show
        // start.
        if (phase == 0 || (phase == 1 && !bornDuringShow && since(stage.phaseStart(), pt) < 14 && freshShow())) {
            // A fresh open: the members rise one after another.
            float t = since(stage.phaseStart(), pt) - i * 3f;
            float len = phase == 0 ? settingTicks() * 0.6f : 10f;
            return Ease.outBack(Mth.clamp(t / len, 0f, 1f), 1.4f);
        } else if (phase == 2 || phase == 3) {
            // Sinking begins 6 ticks after lights-off (tick 78 with defaults) and runs over
            // sinkTicks, 20 by default, from 1 down to 0.
            float t = since(stage.phaseStart(), pt) - lightsOffAt() - 6f;
            StageFrightDart d = cfg();
            float sink = d == null ? 20f : Math.max(1, d.sinkTicks.i());
            if (t <= 0) return 1f;
            return 1f - Ease.inBack(Mth.clamp(t / sink, 0f, 1f), 1.3f);
        }
        return 1f;
    }

    private boolean freshShow() {
        return !bornDuringShow;
    }

    /** Spotlight power 0..1: flickers on during setup, fades in on a fresh show and
     *  flickers out once the house has emptied. */
    float power(float pt) {
        byte phase = stage.phase();
        boolean reduce = ClientPrefs.Motion.flashReduced();
        if (phase == 0) {
            // With settingTicks 20, the lamps stay dark for 12 ticks, show 0.8 until 13.5, drop to
            // 0.15 until 15, then climb from 0.7 by 0.1 per tick, reaching 1 at tick 18.
            float on = settingTicks() * 0.6f;
            float t = since(stage.phaseStart(), pt) - on;
            if (t < 0) return 0f;
            // With reduced flashing, a plain linear ramp over 6 ticks replaces the stutter.
            if (reduce) return Mth.clamp(t / 6f, 0f, 1f);
            // Flicker on: a bright stutter, a dip, then a ramp to full.
            if (t < 1.5f) return 0.8f;
            if (t < 3f) return 0.15f;
            return Mth.clamp(0.7f + (t - 3f) * 0.1f, 0f, 1f);
        } else if (phase == 2 || phase == 3) {
            // After lights-off: 0.35 for 1.5 ticks, 0.8 until 2.5, then a linear fade to 0 at 6
            // ticks.
            float t = since(stage.phaseStart(), pt) - lightsOffAt();
            if (t <= 0) return 1f;
            if (reduce) return 1f - Mth.clamp(t / 6f, 0f, 1f);
            // Flicker, then fade to black.
            if (t < 1.5f) return 0.35f;
            if (t < 2.5f) return 0.8f;
            return 1f - Mth.clamp((t - 2.5f) / 3.5f, 0f, 1f);
        }
        // Other phases: full power for a view that joined mid-show. Otherwise phase 1 ramps over 8
        // ticks, but only if the phase began no more than 2 ticks before this view existed.
        if (bornDuringShow) return 1f;
        float t = since(stage.phaseStart(), pt);
        return phase == 1 && t < 8 && stage.phaseStart() >= bornAt - 2
                ? Mth.clamp(t / 8f, 0f, 1f) : 1f;
    }

    /** An attack is being telegraphed and has not struck yet. */
    boolean telegraphing() {
        // True when the latest telegraph began after the latest strike, so the attack has not
        // landed yet.
        return stage.attack() != null && stage.strikeStart() < stage.telegraphStart();
    }

    @Nullable LivingEntity performer() {
        // Null when the id is unknown to the level or names a non-living entity.
        Entity e = stage.level().getEntity(stage.performerId());
        return e instanceof LivingEntity l ? l : null;
    }

    // ---- tick ----------------------------------------------------------------

    void tick(Minecraft mc, ClientLevel level) {
        // Order: build, report performer changes, lights, members, whispers, murmur, cracks, then
        // dynamic lights, which read the lens positions the lights just set.
        ticks++;
        if (!built) build(level);
        // Report performer id changes to StageClient.
        int pid = stage.performerId();
        // performerId starts at −1, so the first tick with a performer reports a change from −1.
        if (pid != performerId) {
            StageClient.performerChanged(this, performerId, pid);
            performerId = pid;
        }
        LivingEntity p = performer();
        StageFrightDart d = cfg();
        // Seat ring radius, 10 blocks without config.
        double radius = d == null ? 10.0 : d.audienceRadius.d();
        double cx = stage.getX(), cy = stage.getY(), cz = stage.getZ();
        boolean narrow = telegraphing();

        for (Light l : lights) l.tick(this, level, p, cx, cy, cz, narrow);

        int n = members.size();
        byte reaction = stage.reaction();
        // The house is idle with no telegraph, no reaction or one more than 45 ticks old, and
        // phase 0 or 1.
        boolean idle = !narrow && (reaction == 0
                || since(stage.reactionStart(), 0) > 45) && stage.phase() <= 1;
        long now = level.getGameTime();
        for (Member m : members) {
            ClientState.setVisuals(m.dummyId, AUDIENCE_MARK);
            // n is the member count, which excludes seats whose type did not resolve.
            double a = StageEntity.seatAngle(seed, m.seat, n);
            double tx = cx + Math.cos(a) * radius, tz = cz + Math.sin(a) * radius;
            // Re-probe the seat's ground once a second, or sooner if the seat moved.
            if (Double.isNaN(m.groundY) || Math.abs(tx - m.groundX) + Math.abs(tz - m.groundZ) > 0.3
                    || ticks - m.groundTick >= 20) {
                m.groundY = StageEntity.ground(level, tx, cy, tz);
                m.groundX = tx;
                m.groundZ = tz;
                m.groundTick = ticks;
            }
            double ty = m.groundY;
            m.px = m.x;
            m.py = m.y;
            m.pz = m.z;
            m.prevYaw = m.yaw;
            boolean fresh = !m.placed;
            if (!m.placed) {
                m.x = tx;
                m.y = ty;
                m.z = tz;
                m.placed = true;
            } else {
                // Ease toward the seat; each member lags at its own rate.
                m.x += (tx - m.x) * m.lag;
                m.y += (ty - m.y) * 0.30;
                m.z += (tz - m.z) * m.lag;
            }
            // Face the performer, or the stage centre without one.
            double fx = (p != null ? p.getX() : cx) - m.x, fz = (p != null ? p.getZ() : cz) - m.z;
            float want = StageAttack.yaw(fx, fz);
            // Snap on the first tick, then turn smoothly.
            m.yaw += Mth.wrapDegrees(want - m.yaw) * (fresh ? 1f : 0.25f);

            if (m.dummy != null) {
                LivingEntity du = m.dummy;
                du.tickCount++; // age drives the dummy's idle animation time
                double moved = Math.sqrt((m.x - m.px) * (m.x - m.px) + (m.z - m.pz) * (m.z - m.pz));
                // Horizontal distance moved, times 4, capped at 1 drives the walk animation: 0.1
                // blocks gives 0.4.
                du.walkAnimation.update((float) Math.min(1.0, moved * 4.0), 0.4f, 1.0f);
            }
            if (m.whisper > 0) m.whisper--;
        }

        // Whispers on the idle house: now and then, one pair of neighbours turns inward.
        if (idle && n > 1 && ticks % 10 == 0 && random.nextInt(3) == 0) {
            int i = random.nextInt(n);
            Member a = members.get(i), b = members.get((i + 1) % n);
            // Both must be free, so a whisper never restarts mid-play; the shared length is 26–45
            // ticks.
            if (a.whisper == 0 && b.whisper == 0) {
                int len = 26 + random.nextInt(20);
                a.whisper = len;
                a.whisperDir = 1;
                b.whisper = len;
                b.whisperDir = -1;
            }
        }
        // Anything that breaks idleness cuts every whisper off at once.
        if (!idle) for (Member m : members) m.whisper = 0;

        // The crowd murmur loop, eased toward its target volume.
        float target = murmurTarget();
        // Closes 15% of the gap per tick, so volume trails target changes smoothly.
        murmurVolume += (target - murmurVolume) * 0.15f;
        if (murmur == null && target > 0.01f && !stage.isRemoved()) {
            murmur = new StageMurmurSound(this);
            mc.getSoundManager().play(murmur);
        }
        // murmur stays non-null after the loop stops, so this check starts a replacement once the
        // target is audible again.
        if (murmur != null && murmur.isStopped() && target > 0.01f && !stage.isRemoved()) {
            // The sound manager stopped the loop: start a new one.
            murmur = new StageMurmurSound(this);
            mc.getSoundManager().play(murmur);
        }

        // Drops cracks whose age exceeds their fade.
        cracks.removeIf(c -> now - c.at > c.fade);

        // Power at partial tick 0. Each lens gets a level-12 dynamic light while power exceeds
        // 0.2; otherwise its light is removed.
        float power = power(0);
        for (Light l : lights) {
            if (power > 0.2f)
                FwipCompat.dynamicLight(l, new Vec3(l.lensX, l.lensY, l.lensZ), 12);
            else
                FwipCompat.removeDynamicLight(l);
        }
    }

    private float murmurTarget() {
        byte phase = stage.phase();
        if (phase == 3) return 0f; // silent for the death show
        float base = 1f;
        if (phase == 0)
            base = Mth.clamp(since(stage.phaseStart(), 0) / settingTicks(), 0f, 1f);
        if (phase == 2) {
            // The murmur fades out between the bow and lights-off.
            float t = since(stage.phaseStart(), 0);
            StageFrightDart d = cfg();
            int bow = d == null ? 30 : d.bowTicks.i();
            // Full until the bow ends, then down to 0 at lights-off. With defaults (bow 30,
            // lights-off 72), t = 51 gives 1 − 21/42 = 0.5. The max of 1 avoids dividing by zero.
            base = 1f - Mth.clamp((t - bow) / Math.max(1f, lightsOffAt() - bow), 0f, 1f);
        }
        if (telegraphing()) return 0f; // hush while an attack is telegraphed
        byte r = stage.reaction();
        if ((r == 1 || r == 2 || r == 3)
                && since(stage.reactionStart(), 0) < 30) base *= 0.3f; // quieter under a fresh reaction
        return base;
    }

    // ---- the render extract -----------------------------------------------

    void extractMembers(float pt, int light) {
        Minecraft mc = Minecraft.getInstance();
        byte phase = stage.phase();
        StageFrightDart d = cfg();
        int n = members.size();
        float set = settingTicks();
        boolean tele = telegraphing();
        float teleT = tele ? since(stage.telegraphStart(), pt) : 0;
        byte reaction = stage.reaction();
        float rAge = since(stage.reactionStart(), pt);

        // Looked up on each call; any missing animation is skipped by apply.
        KeyframeAnimation idle = anim("stage_audience_idle");
        KeyframeAnimation lean = anim("stage_audience_lean");
        KeyframeAnimation whisper = anim("stage_audience_whisper");
        KeyframeAnimation boo = anim("stage_audience_boo");
        KeyframeAnimation cheer = anim("stage_audience_cheer");
        KeyframeAnimation gasp = anim("stage_audience_gasp");
        KeyframeAnimation clap = anim("stage_audience_clap");
        KeyframeAnimation slow = anim("stage_audience_slow_clap");
        KeyframeAnimation toss = anim("stage_audience_throw");

        long now = stage.level().getGameTime();
        for (int i = 0; i < n; i++) {
            Member m = members.get(i);
            float alpha = 1f;
            if (phase == 0) {
                // Spreads seats over 0.55·settingTicks: with n = 10 and 20 ticks, seat 5 waits 5.5
                // ticks, then fades in over 8.
                float delay = m.seat * (set * 0.55f) / Math.max(1, n);
                alpha = Mth.clamp((since(stage.phaseStart(), pt) - delay) / 8f, 0f, 1f);
            } else if (phase == 1 && !bornDuringShow
                    && stage.phaseStart() >= bornAt - 2) {
                // Joined with the fresh show: fade the house in seat by seat.
                alpha = Mth.clamp((since(stage.phaseStart(), pt) - m.seat * 0.4f) / 8f, 0f, 1f);
            } else if (phase == 2 || phase == 3) {
                int lead = phase == 2
                        ? (d == null ? 30 : d.bowTicks.i()) : (d == null ? 30 : d.deathGaspTicks.i());
                // Rows leave one after another: with defaults, row 2 starts fading at 30 + 2·8 =
                // 46 and is half gone at 51.
                float leave = lead + m.row * (d == null ? 8 : d.rowFadeDelay.i());
                alpha = 1f - Mth.clamp((since(stage.phaseStart(), pt) - leave)
                        / Math.max(1, d == null ? 10 : d.rowFadeTicks.i()), 0f, 1f);
            }
            m.alpha = alpha;
            // Poses and arm weight are rebuilt from zero each frame, so nothing carries over from
            // the last one.
            m.body.reset();
            m.leftArm.reset();
            m.rightArm.reset();
            m.head.reset();
            m.armWeight = 0;
            // Dummy age plus the member's phase offset, so members idle out of step; 0 for
            // dummy-less members.
            float t = m.dummy == null ? 0 : m.dummy.tickCount + pt + m.phase;
            apply(idle, t, m);
            if (m.whisper > 0 && whisper != null) {
                // Time counts up as whisper counts down: with 30 ticks left it plays at 16, and at
                // 45 on the last tick.
                apply(whisper, 46 - m.whisper + pt, m);
                m.body.rz *= m.whisperDir; // the pair turn toward each other
                m.body.px *= m.whisperDir;
                m.head.ry *= m.whisperDir;
            }

            // Phase poses first, then the telegraph lean, then crowd reactions.
            if (phase == 2) {
                float ct = since(stage.phaseStart(), pt);
                if (reaction == 4) {
                    apply(clap, ct + m.phase, m);
                    m.armWeight = StagePoses.edge(ct, 0, true, false);
                } else if (m.clapper) {
                    apply(slow, ct + m.phase * 0.37f, m);
                    m.armWeight = StagePoses.edge(ct, 0, true, false);
                }
            } else if (phase == 3) {
                float dt = since(stage.phaseStart(), pt);
                // Clamped to 70% of the clip, so members hold the gasp instead of finishing it.
                apply(gasp, Math.min(dt, gasp == null ? 0 : gasp.length() * 0.7f), m);
                m.armWeight = StagePoses.edge(dt, 0, true, false);
            } else if (tele) {
                apply(lean, Math.min(teleT, lean == null ? 0 : lean.length()), m);
                m.armWeight = StagePoses.edge(teleT, 0, true, false);
            } else if (reaction == 1 && rAge < 45) {
                // The seat modulo offset staggers the crowd by a few ticks.
                apply(boo, rAge + m.seat % 3, m);
                m.armWeight = StagePoses.edge(rAge, 45, true, true);
            } else if (reaction == 2 && rAge < 50) {
                apply(cheer, rAge + m.seat % 4, m);
                m.armWeight = StagePoses.edge(rAge, 50, true, true);
            } else if (reaction == 3 && rAge < 34) {
                apply(gasp, rAge, m);
                m.armWeight = StagePoses.edge(rAge, 34, true, true);
            }
            // A throw plays on the right arm on top of the current pose.
            if (m.throwAt != Long.MIN_VALUE && toss != null) {
                float tt = now - m.throwAt + pt;
                if (tt >= 0 && tt < toss.length()) {
                    m.rightArm.reset();
                    toss.apply("right_arm", tt, m.rightArm);
                    m.armWeight = Math.max(m.armWeight, StagePoses.edge(tt, toss.length(), true, true));
                }
            }

            // Pose work still runs for hidden and dummy-less members, but only visible dummies get
            // render state.
            if (m.dummy == null || alpha <= 0.004f) continue;
            LivingEntity du = m.dummy;
            double x = Mth.lerp(pt, m.px, m.x), y = Mth.lerp(pt, m.py, m.y), z = Mth.lerp(pt, m.pz, m.z);
            float yaw = Mth.rotLerp(pt, m.prevYaw, m.yaw);
            // Every current and old position and rotation gets the same value, so any
            // interpolation the renderer does lands exactly here.
            du.setPos(x, y, z);
            du.xo = x;
            du.yo = y;
            du.zo = z;
            du.xOld = x;
            du.yOld = y;
            du.zOld = z;
            du.setYRot(yaw);
            du.yRotO = yaw;
            du.yBodyRot = yaw;
            du.yBodyRotO = yaw;
            du.yHeadRot = yaw;
            du.yHeadRotO = yaw;
            du.setXRot(0);

            // Cached per member; if the lookup fails it stays null, the member is skipped and the
            // lookup is retried next frame.
            EntityRenderer r = m.renderer;
            if (r == null) {
                try {
                    r = mc.getEntityRenderDispatcher().getRenderer(du);
                } catch (RuntimeException ex) {
                    continue;
                }
                m.renderer = r;
            }
            // Created once and reused every frame until an extraction failure clears it.
            if (m.state == null) m.state = r.createRenderState();
            EntityRenderState s = m.state;
            try {
                r.extractRenderState(du, s, pt);
                FwipClient.extractRenderState(du, s, pt);
            } catch (RuntimeException ex) {
                m.renderer = null;
                m.state = null;
                continue; // skip this member; its renderer is resolved again next frame
            }
            // Strips name tags, score, leashes, fire, outline and hurt tint, and sets the caller's
            // light value.
            s.nameTag = null;
            s.scoreText = null;
            s.leashStates = null;
            s.displayFireAnimation = false;
            s.outlineColor = 0;
            s.lightCoords = light;
            if (s instanceof LivingEntityRenderState ls) {
                ls.hasRedOverlay = false;
                ls.deathTime = 0;
                ls.isInvisible = true;
                ls.isInvisibleToPlayer = false;
            }
        }
    }

    /**
     * Drives the four named channels; a null animation leaves the pose as it is.
     */
    private static void apply(@Nullable KeyframeAnimation a, float t, Member m) {
        if (a == null) return;
        a.apply("body", t, m.body);
        a.apply("left_arm", t, m.leftArm);
        a.apply("right_arm", t, m.rightArm);
        a.apply("head", t, m.head);
    }

    static @Nullable KeyframeAnimation anim(String name) {
        // Null when no animation is registered under that id.
        return KeyframeAnimation.get(Fwip.id(name));
    }

    // ---- events ---------------------------------------------------------------

    void threw(int seat) {
        // Marks the throw start at the current game time for each member in that seat.
        for (Member m : members) if (m.seat == seat) m.throwAt = stage.level().getGameTime();
    }

    void crack(Vec3 at, double radius, int fade) {
        // Fade is at least 1 tick; the random yaw draws from the shared stream.
        Crack c = new Crack(at, radius, stage.level().getGameTime(), Math.max(1, fade),
                random.nextFloat() * (float) (Math.PI * 2));
        cracks.add(c);
    }

    /** Roses and confetti thrown from random members (or around the stage without any),
     *  arcing down around the performer. With reduced flashing, only roses. */
    void bouquet(ClientLevel level, int performerId, int pieces) {
        // Aims at the performer, or at the stage when the id is not in the level.
        Entity p = level.getEntity(performerId);
        double tx = p != null ? p.getX() : stage.getX(), ty = p != null ? p.getY() : stage.getY(),
                tz = p != null ? p.getZ() : stage.getZ();
        boolean reduce = ClientPrefs.Motion.flashReduced();
        int n = members.size();
        for (int i = 0; i < pieces; i++) {
            // A random member throws each piece; with no members, pieces start within 8 blocks of
            // the target.
            Member m = n == 0 ? null : members.get(random.nextInt(n));
            double fx = m != null ? m.x : tx + (random.nextDouble() - 0.5) * 16;
            double fz = m != null ? m.z : tz + (random.nextDouble() - 0.5) * 16;
            double fy = (m != null ? m.y : ty) + 1.4;
            // Each piece lands on a ring 1–3.5 blocks from the target.
            double a = random.nextDouble() * (float) (Math.PI * 2), rr = 1.0 + random.nextDouble() * 2.5;
            double lx = tx + Math.cos(a) * rr, lz = tz + Math.sin(a) * rr;
            int flight = 16 + random.nextInt(10);
            double vx = (lx - fx) / flight, vz = (lz - fz) / flight;
            // Solved for a fall of 0.02·flight² over the flight. From 1.4 above the target with
            // flight 20: (0.1 − 1.4 + 8)/20 = 0.335.
            double vy = (ty + 0.1 - fy + 0.02 * flight * flight) / flight;
            // Even-numbered pieces are roses, and every piece is a rose under reduced flashing.
            boolean rose = i % 2 == 0 || reduce;
            level.addParticle(rose ? StageParticles.ROSE.get() : ConfettiDart.CONFETTI.get(),
                    fx, fy, fz, vx, vy, vz);
        }
    }
}
