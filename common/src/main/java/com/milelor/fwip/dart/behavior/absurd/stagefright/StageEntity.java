package com.milelor.fwip.dart.behavior.absurd.stagefright;

import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.behavior.mind.MindAi;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Stage Fright's show, as an entity: one per performer.
 *
 * <p>Phase, attack shape and origin, crowd reaction and audience live in synced
 * data; the seats and lights derive from the synced seed, so every client lays
 * them out alike.
 *
 * <p>After the lights come up, a random attack (charge, spin or slam) is
 * telegraphed and then struck, hitting whatever its shape covers. Hitting a player
 * earns a cheer and an upgrade, hitting only creatures makes the crowd gasp, and
 * hitting nothing earns boos and tomatoes. When the effect ends the performer bows;
 * if they die the crowd gasps and leaves. Mob performers are driven through a
 * {@link MindAi} program.
 */
public class StageEntity extends Entity implements TemporaryEntity {

    // ---- phases ----
    /** The venue lights come up while the performer holds their mark. */
    public static final byte SETTING = 0;
    /** The show itself: standing mark, attacks, reactions. */
    public static final byte SHOW = 1;
    /** The effect ended; the performer bows and the stage closes. */
    public static final byte CURTAIN = 2;
    /** The performer died; the crowd gasps and leaves. */
    public static final byte DEATH = 3;

    // ---- crowd reactions ----
    public static final byte R_NONE = 0;
    public static final byte R_BOO = 1;
    public static final byte R_CHEER = 2;
    public static final byte R_GASP = 3;
    public static final byte R_APPLAUSE = 4;
    public static final byte R_SLOW_CLAP = 5;
    public static final byte R_LEAVE = 6;

    // ---- synced state ----
    private static final EntityDataAccessor<Integer> PERFORMER =
            SynchedEntityData.defineId(StageEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> PHASE =
            SynchedEntityData.defineId(StageEntity.class, EntityDataSerializers.BYTE);
    /** When the current {@link #PHASE} began — drives presentation timing and the
     *  curtain without ticking on the client. */
    private static final EntityDataAccessor<Integer> PHASE_START =
            SynchedEntityData.defineId(StageEntity.class, EntityDataSerializers.INT);
    /** Byte of {@link StageAttack.Kind} while telegraphing/striking, 0 otherwise. */
    private static final EntityDataAccessor<Byte> ATTACK =
            SynchedEntityData.defineId(StageEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> TELEGRAPH_START =
            SynchedEntityData.defineId(StageEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STRIKE_START =
            SynchedEntityData.defineId(StageEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STRIKE_END =
            SynchedEntityData.defineId(StageEntity.class, EntityDataSerializers.INT);
    /** The shapes are drawn from here — captured at telegraph start, so the warning
     *  stays put while the attack is cast and does not move with the performer. */
    private static final EntityDataAccessor<BlockPos> ORIGIN_BLOCK =
            SynchedEntityData.defineId(StageEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Vector3fc> ORIGIN_FRAC =
            SynchedEntityData.defineId(StageEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> ATTACK_YAW =
            SynchedEntityData.defineId(StageEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Byte> REACTION =
            SynchedEntityData.defineId(StageEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> REACTION_START =
            SynchedEntityData.defineId(StageEntity.class, EntityDataSerializers.INT);
    /** Comma-separated registry ids, one per seat, in seat order. */
    private static final EntityDataAccessor<String> AUDIENCE =
            SynchedEntityData.defineId(StageEntity.class, EntityDataSerializers.STRING);
    /** Seed for seat and light angles, shared by client and server. */
    private static final EntityDataAccessor<Integer> SEED =
            SynchedEntityData.defineId(StageEntity.class, EntityDataSerializers.INT);
    /** Cheers earned this show. */
    private static final EntityDataAccessor<Integer> CHEERS =
            SynchedEntityData.defineId(StageEntity.class, EntityDataSerializers.INT);

    private static final Map<LivingEntity, StageEntity> STAGES = new IdentityHashMap<>();
    private static final String PROGRAM = "fwip:stage_fright";
    public static final String VISUAL = "fwip:stage";

    // ---- live state: server only, not synced ----
    private @Nullable LivingEntity performer;
    private @Nullable UUID shooterId;
    private @Nullable StageLights lights;
    private int age;
    private boolean closed;
    private int nextStrike;

    // attack AI
    private enum Step { IDLE, TELEGRAPH, STRIKE, PAUSE }

    /** A strike's shape, tested against a victim's bounding box. */
    private interface Zone { boolean contains(AABB box); }

    private Step step = Step.IDLE;
    private int stepTicks;
    private StageAttack.@Nullable Kind kind;
    private Vec3 origin = Vec3.ZERO;
    private Vec3 dir = new Vec3(0, 0, 1);
    private final Set<LivingEntity> struck = Collections.newSetFromMap(new IdentityHashMap<>());
    private int playersHit;
    private int creaturesHit;
    private double fallSpeed;
    private boolean slamming;
    /** Ground beneath the performer, remembered while airborne so a telegraph holds
     *  still instead of dropping the stage under someone who is jumping. NaN if
     *  unknown. */
    private double groundY = Double.NaN;
    private int airborne;

    /** Where the performer looks while telegraphing and striking (null = no opinion). */
    private @Nullable Vec3 lookAt;

    /** Tomatoes waiting to be thrown: {shooter seat, ticks until release}. */
    private final List<int[]> pendingThrows = new ArrayList<>();
    /** Whether this show already dropped its golden tomato (never twice). */
    private boolean tomatoDropped;
    /** Last crowd reaction, -1 before any. */
    private int lastOutcome = -1;

    public StageEntity(EntityType<?> type, Level level) {
        super(type, level);
        // The stage follows its performer rather than moving by physics.
        this.noPhysics = true;
    }

    // ---- driver's interface ----

    /**
     * Summons the show for {@code performer}, replacing any show already running
     * for them.
     */
    static StageEntity create(
            ServerLevel level,
            LivingEntity performer,
            @Nullable Entity shooter,
            boolean instant,
            int effectTicks) {
        // The old show is closed before the new one exists, so a performer never has two stages.
        StageEntity old = STAGES.get(performer);
        if (old != null) old.close();

        StageFrightDart d = StageFrightDart.get();
        StageEntity s = StageEntities.STAGE.get().create(level, EntitySpawnReason.MOB_SUMMONED);
        if (s == null) throw new IllegalStateException("could not create a stage");

        RandomSource r = FwipRandom.get(level);
        s.performer = performer;
        s.shooterId = shooter == null ? null : shooter.getUUID();
        s.lights = new StageLights();
        s.snapTo(performer.getX(), performer.getY(), performer.getZ(), 0f, 0f);
        s.groundY = performer.getY();

        s.entityData.set(PERFORMER, performer.getId());
        s.entityData.set(SEED, r.nextInt());

        // The audience: drawn by StageAudience with the dart's fallback list, sized
        // by the dart's own bounds.
        int lo = d == null ? 16 : Math.min(d.audienceMin.i(), d.audienceMax.i());
        int hi = d == null ? 24 : Math.max(d.audienceMin.i(), d.audienceMax.i());
        // Swapped bounds are tolerated. Without the dart, the crowd is between 16 and 24.
        int n = lo + (hi > lo ? r.nextInt(hi - lo + 1) : 0);
        List<EntityType<?>> types = StageAudience.pick(level, performer.blockPosition(), n, r,
                d == null ? List.of() : d.audienceFallback.get());
        StringBuilder sb = new StringBuilder();
        for (EntityType<?> t : types) {
            if (!sb.isEmpty()) sb.append(',');
            sb.append(BuiltInRegistries.ENTITY_TYPE.getKey(t));
        }
        s.entityData.set(AUDIENCE, sb.toString());
        // The effect's end time is at least one tick ahead, even for zero or negative effect
        // ticks.
        StageShowState.begin(performer, level.getGameTime() + Math.max(1, effectTicks));
        s.entityData.set(CHEERS, StageShowState.cheers(performer));

        s.setPhase(instant ? SHOW : SETTING);
        int interval = d == null ? 60 : d.attackInterval.i();
        s.nextStrike = interval;

        level.addFreshEntity(s);
        // Registration comes after the old show has closed. Closing first keeps the old show from
        // removing this one's entry.
        STAGES.put(performer, s);

        if (!instant) {
            s.sound(StageSounds.TUNING.get(), 1f, 1f);
            s.sound(StageSounds.LIGHT_CLUNK.get(), 1f, 0.9f + r.nextFloat() * 0.2f);
        }
        // Program straight away: the setting phase holds the performer on their
        // standing mark.
        s.program(Mode.SETTING);
        return s;
    }

    /** Records the shooter; a null shooter leaves the current one in place. */
    void setShooter(@Nullable Entity shooter) {
        if (shooter != null) this.shooterId = shooter.getUUID();
    }

    /** The running show for {@code target}, or null if there is none or it was removed. */
    public static @Nullable StageEntity of(LivingEntity target) {
        StageEntity s = STAGES.get(target);
        return s != null && !s.isRemoved() ? s : null;
    }

    static void init() {
        // The map holds strong references to performers, so it is emptied when the server stops.
        FwipServerHooks.onServerStopped(s -> STAGES.clear());
    }

    // ---- synced accessors ----

    public int performerId() { return entityData.get(PERFORMER); }
    public byte phase() { return entityData.get(PHASE); }
    public int phaseStart() { return entityData.get(PHASE_START); }
    public StageAttack.@Nullable Kind attack() { return StageAttack.Kind.byId(entityData.get(ATTACK)); }
    public int telegraphStart() { return entityData.get(TELEGRAPH_START); }
    public int strikeStart() { return entityData.get(STRIKE_START); }
    public int strikeEnd() { return entityData.get(STRIKE_END); }
    public float attackYaw() { return entityData.get(ATTACK_YAW); }
    public byte reaction() { return entityData.get(REACTION); }
    public int reactionStart() { return entityData.get(REACTION_START); }
    public int seed() { return entityData.get(SEED); }
    public int cheers() { return entityData.get(CHEERS); }

    /** Exact origin of the current attack, world space. */
    public Vec3 attackOrigin() {
        BlockPos b = entityData.get(ORIGIN_BLOCK);
        Vector3fc f = entityData.get(ORIGIN_FRAC);
        // The origin is synced as a block position plus a small float fraction. A single float
        // vector would lose the fraction far from the world centre.
        return new Vec3(b.getX() + f.x(), b.getY() + f.y(), b.getZ() + f.z());
    }

    /** The audience in seat order, as parsed ids; unparsable entries are skipped. */
    public List<Identifier> audience() {
        String s = entityData.get(AUDIENCE);
        List<Identifier> out = new ArrayList<>();
        // A show with no audience reads as no seats.
        if (s.isEmpty()) return out;
        for (String part : s.split(",")) {
            Identifier id = Identifier.tryParse(part);
            if (id != null) out.add(id);
        }
        return out;
    }

    public int audienceSize() {
        String s = entityData.get(AUDIENCE);
        // The count includes entries that do not parse, so seat indices and seat angles stay
        // aligned with what the server drew.
        return s.isEmpty() ? 0 : s.split(",").length;
    }

    // ---- geometry: pure functions of synced data, shared with the client ----

    /**
     * Angle of seat {@code i} of {@code n}, in radians, derived from the synced
     * {@code seed} by a hash, so every client agrees where anyone sits.
     */
    public static double seatAngle(int seed, int i, int n) {
        // The seed and seat index are mixed by a 64-bit multiply, and bits 40 to 55 of the product
        // become a 16-bit value. That value is mapped to a jitter in [-0.5, 0.5]. Client and
        // server run the same arithmetic on the synced seed, so seat positions need no syncing of
        // their own.
        long h = (seed * 31L + i) * 0x9E3779B97F4A7C15L;
        double jitter = (((h >>> 40) & 0xFFFF) / 65535.0 - 0.5);
        // The jitter is scaled by 0.35, so a seat moves at most 0.175 of its slot width off the
        // slot centre and never crosses a neighbour. For example, with n = 20, seat 0 with no
        // jitter sits at 0.5 / 20 of a turn, about 0.157 rad, plus the ring's turn.
        return (i + 0.5 + jitter * 0.35) / Math.max(1, n) * Math.PI * 2.0
                + ((seed & 0xFFF) / 4096.0) * Math.PI * 2.0;  // the ring turns per show
    }

    /** Angle of light {@code i} of {@code n}, from the same seed. */
    public static double lightAngle(int seed, int i, int n) {
        // Lights turn by seed bits 12 to 23, while seats turn by bits 0 to 11, so the two rings
        // rotate independently. The lights are spaced evenly with no jitter.
        return ((seed >>> 12) & 0xFFF) / 4096.0 * Math.PI * 2.0
                + i * Math.PI * 2.0 / Math.max(1, n);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(PERFORMER, -1);
        b.define(PHASE, SETTING);
        b.define(PHASE_START, 0);
        b.define(ATTACK, (byte) 0);
        b.define(TELEGRAPH_START, 0);
        b.define(STRIKE_START, -1);
        b.define(STRIKE_END, -1);
        b.define(ORIGIN_BLOCK, BlockPos.ZERO);
        b.define(ORIGIN_FRAC, new Vector3f());
        b.define(ATTACK_YAW, 0f);
        b.define(REACTION, R_NONE);
        b.define(REACTION_START, 0);
        b.define(AUDIENCE, "");
        b.define(SEED, 0);
        b.define(CHEERS, 0);
    }

    private int now() {
        return (int) level().getGameTime();
    }

    private void setPhase(byte phase) {
        entityData.set(PHASE, phase);
        entityData.set(PHASE_START, now());
    }

    private void react(byte reaction) {
        entityData.set(REACTION, reaction);
        entityData.set(REACTION_START, now());
    }

    // ---- the show ----

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        age++;

        StageFrightDart d = StageFrightDart.get();
        if (d == null) { close(); return; }
        LivingEntity p = performer;

        switch (phase()) {
            case SETTING, SHOW -> {
                // A performer removed as KILLED is not closed here but falls through to the death
                // phase below, so the crowd still gasps.
                if (p == null || (p.isRemoved() && p.getRemovalReason() != RemovalReason.KILLED)
                        || p.level() != level) { close(); return; }
                if (!p.isAlive() || p.isDeadOrDying()) { died(level, d); return; }
                follow(level, p, d);
                if (phase() == SETTING) {
                    tickSetting(level, p, d);
                } else {
                    // The effect running out ends the show.
                    if (!p.hasEffect(d.effectHolder())) { curtain(level, d); return; }
                    tickShow(level, p, d);
                }
            }
            case CURTAIN -> tickCurtain(level, d);
            case DEATH -> tickDeath(level, d);
            default -> close();
        }

        tickThrows(level, d);

        publish();
    }

    /** Last value written into the dart data store, so it is only republished on change. */
    private int published = Integer.MIN_VALUE;

    /** The seat the performer looks at during a pause. */
    private int pauseSeat;

    /** Publishes phase, attack and cheers as the performer's visual value. */
    private void publish() {
        LivingEntity p = performer;
        // A dead performer's visual is not rewritten, so the last published value stands until
        // close clears it.
        if (p == null || !p.isAlive()) return;
        // Bits 0–3 hold phase + 1, so the value is never zero. Bits 4–7 hold the attack id, and
        // bits 8–15 hold cheers capped at 255. For example, SHOW with attack id 2 and 3 cheers
        // packs to 2 | 32 | 768 = 802. An attack id of 16 or more would spill into the cheers
        // bits.
        int v = (phase() + 1) | (entityData.get(ATTACK) << 4) | (Math.min(255, cheers()) << 8);
        if (v != published) {
            published = v;
            DartDataManager.setVisual(p, VISUAL, v);
        }
    }

    private void tickSetting(ServerLevel level, LivingEntity p, StageFrightDart d) {
        int t = now() - phaseStart();
        int set = Math.max(1, d.settingTicks.i());
        // The power-up plays on a single tick, at 60% of the setting time. For example, a setting
        // time of 50 plays it at tick 30.
        if (t == Math.round(set * 0.6f)) {
            sound(StageSounds.LIGHT_POWER_UP.get(), 1f, 1f);
        }
        program(Mode.SETTING);
        if (t >= set) {
            setPhase(SHOW);
            program(Mode.FREE);
        }
    }

    private void tickShow(ServerLevel level, LivingEntity p, StageFrightDart d) {
        int showTick = now() - phaseStart();
        // strike and endStrike reset this to 0, so the first tick of each step sees 1. The rise,
        // spin and telegraph counts all rely on this.
        stepTicks++;

        switch (step) {
            case IDLE -> {
                // A show whose effect ends before the telegraph could finish starts
                // no new attack.
                int telegraph = Math.max(1, d.telegraphTicks.i());
                if (showTick >= nextStrike - telegraph) {
                    // The check repeats every tick until the effect has room for a telegraph and
                    // two more ticks, or the show ends. An infinite effect always has room.
                    MobEffectInstance inst = p.getEffect(d.effectHolder());
                    if (inst != null && !inst.isInfiniteDuration()
                            && inst.getDuration() < telegraph + 2) return;
                    RandomSource r = FwipRandom.get(level);
                    StageAttack.Kind[] kinds = StageAttack.Kind.values();
                    telegraph(level, p, d, kinds[r.nextInt(kinds.length)]);
                } else {
                    program(Mode.FREE);
                }
            }
            case TELEGRAPH -> {
                // The performer stands their ground while the warning plays.
                program(Mode.TELEGRAPH);
                if (stepTicks >= Math.max(1, d.telegraphTicks.i())) strike(level, p, d);
            }
            case STRIKE -> tickStrike(level, p, d);
            case PAUSE -> {
                program(Mode.PAUSE);
                if (stepTicks >= d.aiPauseTicks.i()) {
                    step = Step.IDLE;
                    stepTicks = 0;
                    program(Mode.FREE);
                }
            }
        }
    }

    // ---- the attacks ----

    /**
     * Forces an attack now (skipping the timer), telegraphed normally unless
     * {@code instant}. Ends the setting phase if it is still running. Returns false
     * if there is no running show to attack with.
     */
    public boolean forceAttack(StageAttack.Kind k, boolean instant) {
        // The strict greater-than rejects the curtain and death phases but allows the setting
        // phase.
        if (!(level() instanceof ServerLevel level) || phase() > SHOW || performer == null) return false;
        StageFrightDart d = StageFrightDart.get();
        if (d == null) return false;
        if (phase() == SETTING) {
            setPhase(SHOW);
            nextStrike = Math.max(1, d.attackInterval.i());
        }
        telegraph(level, performer, d, k);
        if (instant) strike(level, performer, d);
        return true;
    }

    /** Ends the setting phase now. No-op once it has ended. */
    public void skipSetting() {
        if (phase() != SETTING) return;
        setPhase(SHOW);
        program(Mode.FREE);
    }

    void telegraph(ServerLevel level, LivingEntity p, StageFrightDart d, StageAttack.Kind k) {
        kind = k;
        origin = p.position();
        dir = k == StageAttack.Kind.CHARGE ? chargeDirection(level, p, d) : StageAttack.direction(p.getYRot());

        entityData.set(ATTACK, (byte) k.id);
        entityData.set(TELEGRAPH_START, now());
        entityData.set(STRIKE_START, -1);
        BlockPos b = BlockPos.containing(origin);
        entityData.set(ORIGIN_BLOCK, b);
        entityData.set(ORIGIN_FRAC, new Vector3f(
                (float) (origin.x - b.getX()), (float) (origin.y - b.getY()), (float) (origin.z - b.getZ())));
        entityData.set(ATTACK_YAW, StageAttack.yaw(dir.x, dir.z));
        react(R_NONE);
        step = Step.TELEGRAPH;
        stepTicks = 0;

        // Where the performer looks during the warning: the end of the charge line,
        // or the nearest player for the other shapes.
        if (k == StageAttack.Kind.CHARGE) {
            lookAt = origin.add(dir.scale(d.chargeLength.d())).add(0, p.getEyeHeight(), 0);
        } else {
            Player pl = nearestPlayer(level, p, d.chargeSearchRadius.d());
            lookAt = pl != null ? pl.getEyePosition() : null;
        }

        sound(StageSounds.DRUMROLL.get(), 1f, 1f);
        program(Mode.TELEGRAPH);
    }

    /** A charge aims at the nearest player, and with nobody near, in a random
     *  direction. */
    private Vec3 chargeDirection(ServerLevel level, LivingEntity p, StageFrightDart d) {
        Player nearest = nearestPlayer(level, p, d.chargeSearchRadius.d());
        if (nearest != null) {
            double dx = nearest.getX() - p.getX();
            double dz = nearest.getZ() - p.getZ();
            // A player straight above or below the performer gives no horizontal direction, so the
            // charge falls back to a random heading.
            if (dx * dx + dz * dz > 1e-4) return new Vec3(dx, 0, dz).normalize();
        }
        double a = FwipRandom.get(level).nextDouble() * Math.PI * 2;
        return new Vec3(Math.cos(a), 0, Math.sin(a));
    }

    private static @Nullable Player nearestPlayer(ServerLevel level, LivingEntity p, double radius) {
        Player best = null;
        // The search starts at the radius, and the comparison is inclusive, so a player exactly at
        // the radius still counts.
        double bestD = radius * radius;
        for (ServerPlayer sp : level.players()) {
            if (sp.isSpectator() || !sp.isAlive()) continue;
            double dd = sp.distanceToSqr(p);
            if (dd <= bestD) { bestD = dd; best = sp; }
        }
        return best;
    }

    private void strike(ServerLevel level, LivingEntity p, StageFrightDart d) {
        if (kind == null) return;
        step = Step.STRIKE;
        stepTicks = 0;
        struck.clear();
        playersHit = 0;
        creaturesHit = 0;
        fallSpeed = 0;
        slamming = false;

        entityData.set(STRIKE_START, now());
        program(Mode.STRIKE);

        // A slam makes no sound here; its sound plays at the impact.
        switch (kind) {
            case CHARGE -> sound(StageSounds.CHARGE.get(), 1f, 1f);
            case SPIN -> sound(StageSounds.SPIN.get(), 1f, 1f);
        }
    }

    private void tickStrike(ServerLevel level, LivingEntity p, StageFrightDart d) {
        if (kind == null) { endStrike(level, p, d); return; }
        double below = d.zoneBelow.d();
        double above = p.getBbHeight() + d.zoneAbove.d();

        switch (kind) {
            case CHARGE -> {
                double length = d.chargeLength.d();
                double speed = Math.max(0.05, d.chargeSpeed.d());
                double covered = along(p);
                if (covered < length - 1e-3) {
                    double stepLen = Math.min(speed, length - covered);
                    // The performer steps along the ground, falling when there is
                    // nothing under them.
                    fallSpeed = (p.onGround() || p.getGravity() <= 0 || p.isInWater())
                            ? 0 : Math.max(-1.5, fallSpeed - 0.08);
                    Vec3 before = p.position();
                    p.move(MoverType.SELF, new Vec3(dir.x * stepLen, fallSpeed, dir.z * stepLen));
                    // Blocked by a wall: step up over it and try again.
                    if (p.horizontalCollision
                            && p.position().subtract(before).horizontalDistance() < stepLen * 0.5) {
                        // The performer steps up slightly more than a full block and retries the
                        // same step. If that is blocked too, the charge stalls until the timeout.
                        p.move(MoverType.SELF, new Vec3(0, 1.05, 0));
                        p.move(MoverType.SELF, new Vec3(dir.x * stepLen, 0, dir.z * stepLen));
                    }
                    // Motion is applied by hand through move, so leftover velocity is zeroed to
                    // keep vanilla physics from adding more.
                    p.setDeltaMovement(Vec3.ZERO);
                }
                // The line zone grows with the distance actually run, so nothing ahead of the
                // performer is hit early.
                double reached = along(p);
                hitAll(level, p, d, box -> StageAttack.onLine(
                        box, origin, dir, reached, d.chargeWidth.d(), below, above));

                // Done when it has run its length, or has taken too long doing so.
                covered = reached;
                // This is a timeout for a charge that is stuck against something. For example,
                // length 8 at speed 0.5 allows 16 + 8 = 24 ticks.
                double limit = length / Math.max(0.05, speed) + 8;
                if (covered >= length - 1e-3 || stepTicks > limit) endStrike(level, p, d);
            }
            case SPIN -> {
                double inner = Math.min(d.spinInnerRadius.d(), d.spinOuterRadius.d());
                double outer = Math.max(d.spinInnerRadius.d(), d.spinOuterRadius.d());
                Vec3 c = origin;  // it spins where it stood when it wound up
                hitAll(level, p, d, box -> StageAttack.inRing(box, c, inner, outer, below, above));
                // The spin keeps the performer on their mark horizontally.
                p.setDeltaMovement(new Vec3(0, p.getDeltaMovement().y, 0));
                if (stepTicks >= Math.max(1, d.spinTicks.i())) endStrike(level, p, d);
            }
            case SLAM -> {
                int rise = Math.max(1, d.slamRiseTicks.i());
                double height = d.slamLeapHeight.d();
                Vec3 centre = origin;

                // For rise ticks 1 through rise, the shares fall from rise down to 1 over the
                // triangular number, so they sum to the full leap height. With rise = 4 the
                // performer climbs 4/10, 3/10, 2/10 and 1/10 of the height. The horizontal gap is
                // split over the ticks left, so the performer is over the origin at the top.
                if (stepTicks <= rise) {
                    // The rise: a leap back over the origin, slowing toward the top.
                    double share = (rise - stepTicks + 1.0) / (rise * (rise + 1) / 2.0);
                    double hx = (centre.x - p.getX()) / Math.max(1, rise - stepTicks + 1);
                    double hz = (centre.z - p.getZ()) / Math.max(1, rise - stepTicks + 1);
                    p.move(MoverType.SELF, new Vec3(hx, height * share, hz));
                } else if (stepTicks <= rise + d.slamHangTicks.i()) {
                    // Hang for a beat at the top.
                    p.move(MoverType.SELF, Vec3.ZERO);
                } else {
                    // The fall keeps its own airborne count, which follow leaves alone during a
                    // strike. After 24 ticks of falling the impact fires anyway, so a slam over a
                    // void still ends.
                    if (!slamming) { slamming = true; airborne = 0; }
                    airborne++;
                    p.move(MoverType.SELF, new Vec3(0, -Math.max(0.2, d.slamSpeed.d()), 0));
                    if (p.onGround() || p.verticalCollision || airborne > 24) {
                        slamImpact(level, p, d, centre, below, above);
                        endStrike(level, p, d);
                        p.setDeltaMovement(Vec3.ZERO);
                        return;
                    }
                }
                p.setDeltaMovement(Vec3.ZERO);
            }
        }
    }

    private void slamImpact(ServerLevel level, LivingEntity p, StageFrightDart d,
            Vec3 centre, double below, double above) {
        Vec3 at = new Vec3(centre.x, p.getY(), centre.z);
        double radius = d.slamRadius.d();
        hitAll(level, p, d, box -> StageAttack.inCircle(box, at, radius, below, above));

        level.playSound(null, at.x, at.y, at.z, StageSounds.SLAM.get(), SoundSource.HOSTILE,
                1.2f, 0.9f + FwipRandom.get(level).nextFloat() * 0.2f);

        FwipNetwork.INSTANCE.sendToTracking(this, new DartFxPayload(StageFx.SLAM_CRACK, getId(), -1,
                at, new Vec3(radius, 0, 0), d.crackFadeTicks.i()));

        // Dust puffs spread outward from a small ring around the impact.
        int n = d.slamDustPuffs.i();
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / Math.max(1, n);
            double cx = at.x + Math.cos(a) * 0.6;
            double cz = at.z + Math.sin(a) * 0.6;
            // With a count of 0, vanilla reads the three offsets as a direction and the last
            // argument as a speed, so each puff flies outward.
            level.sendParticles(StageParticles.DUST.get(), cx, at.y + 0.1, cz, 0,
                    Math.cos(a), 0.05, Math.sin(a), radius * 0.09);
        }
    }

    /** Distance of the performer along the current charge line. */
    private double along(LivingEntity p) {
        return (p.getX() - origin.x) * dir.x + (p.getZ() - origin.z) * dir.z;
    }

    /**
     * Strikes everything the zone covers that this attack has not struck yet,
     * counting players and creatures that were actually hurt.
     */
    private void hitAll(ServerLevel level, LivingEntity p, StageFrightDart d, Zone zone) {
        double reach = Math.max(d.chargeLength.d(),
                Math.max(d.slamRadius.d(), d.spinOuterRadius.d())) + 3;
        // The box covers the attack's widest reach around the fixed origin. It is stretched to the
        // performer's current box because a charge or slam may have carried them away from it.
        AABB search = new AABB(origin, origin).inflate(reach, reach * 0.5 + p.getBbHeight(), reach)
                .minmax(p.getBoundingBox().inflate(3));
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, search,
                e -> e != p && e.isAlive() && !e.isSpectator() && !(e instanceof ArmorStand)
                        && !struck.contains(e))) {
            if (!zone.contains(victim.getBoundingBox())) continue;
            // A victim is marked even when the hit fails, so each creature gets one chance per
            // strike. The set is emptied only when the next strike begins.
            struck.add(victim);
            if (strikeHit(level, p, d, victim)) {
                if (victim instanceof Player) playersHit++;
                else creaturesHit++;
            }
        }
    }

    /** @return whether the strike landed (not dodged, not blocked, not immune). */
    private boolean strikeHit(ServerLevel level, LivingEntity p, StageFrightDart d, LivingEntity victim) {
        float dmg = (float) Math.max(d.minDamage.d(), attr(p, Attributes.ATTACK_DAMAGE));
        DamageSource src = level.damageSources().mobAttack(p);
        boolean hurt = victim.hurtServer(level, src, dmg);
        if (!hurt) return false;

        // Knocked back away from the performer, or along the line for a charge.
        double extra = attr(p, Attributes.ATTACK_KNOCKBACK);
        double dx = victim.getX() - p.getX();
        double dz = victim.getZ() - p.getZ();
        if (kind == StageAttack.Kind.CHARGE) { dx = dir.x; dz = dir.z; }
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len > 1e-4) {
            // The direction is negated so the victim is pushed away from the performer, or along
            // the line for a charge. The length check skips a victim standing exactly on the
            // performer's column.
            if (extra > 0) victim.knockback(extra * 0.5, -dx / len, -dz / len, src, dmg, true);
            if (kind == StageAttack.Kind.SPIN && d.spinKnockback.d() > 0) {
                victim.knockback(d.spinKnockback.d(), -dx / len, -dz / len, src, dmg, true);
            }
        }
        p.setLastHurtMob(victim);
        return true;
    }

    private static double attr(LivingEntity e, Holder<Attribute> a) {
        AttributeInstance i = e.getAttribute(a);
        return i == null ? 0 : i.getValue();
    }

    private void endStrike(ServerLevel level, LivingEntity p, StageFrightDart d) {
        entityData.set(STRIKE_END, now());
        entityData.set(ATTACK, (byte) 0);
        step = Step.PAUSE;
        stepTicks = 0;
        // The pause looks toward one seat chosen now, so the gaze stays put.
        pauseSeat = FwipRandom.get(level).nextInt(Math.max(1, audienceSize()));
        program(Mode.PAUSE);

        // The next attack lands on the interval, skipping any boundary too close to
        // leave room for the pause and a full telegraph.
        int interval = Math.max(1, d.attackInterval.i());
        int showTick = now() - phaseStart();
        // Strikes stay on multiples of the interval from the start of the show. For example, with
        // interval 60, pause 10 and telegraph 20, a strike ending at show tick 110 gives an
        // earliest of 140. The boundary at 120 is then skipped for 180, and the next telegraph
        // starts at 160.
        nextStrike += interval;
        int earliest = showTick + d.aiPauseTicks.i() + Math.max(1, d.telegraphTicks.i());
        while (nextStrike < earliest) nextStrike += interval;

        outcome(level, p, d);
    }

    /**
     * Reads the strike. A hit player earns a cheer, a bouquet and an upgrade.
     * Hitting only creatures makes the crowd gasp. Striking nothing earns boos,
     * and boos earn tomatoes.
     */
    private void outcome(ServerLevel level, LivingEntity p, StageFrightDart d) {
        RandomSource r = FwipRandom.get(level);

        if (playersHit > 0) {
            lastOutcome = R_CHEER;
            react(R_CHEER);
            sound(StageSounds.CHEER.get(), 1.2f, 1f);
            // Any cheer rules out the golden tomato at the end of the show.
            int cheers = cheers() + 1;
            entityData.set(CHEERS, cheers);
            StageShowState.setCheers(p, cheers);
            FwipNetwork.INSTANCE.sendToTracking(this, new DartFxPayload(
                    StageFx.BOUQUET, getId(), p.getId(), position(), Vec3.ZERO, d.bouquetPieces.i()));

            StageUpgrades.Upgrade u = StageUpgrades.giveRandom(p, d.maxUpgrades.i());
            if (u != null) {
                // The upgrade cue: a sound and particles on the performer.
                level.playSound(null, p.getX(), p.getY() + p.getBbHeight() * 0.5, p.getZ(),
                        StageSounds.UPGRADE.get(), SoundSource.NEUTRAL, 1f, 1f);
                level.sendParticles(ParticleTypes.WAX_OFF, p.getX(), p.getY() + p.getBbHeight() * 0.6,
                        p.getZ(), 12, p.getBbWidth() * 0.5, p.getBbHeight() * 0.35, p.getBbWidth() * 0.5, 0.1);
            }
        } else if (creaturesHit > 0) {
            lastOutcome = R_GASP;
            react(R_GASP);
            sound(StageSounds.GASP.get(), 1f, 1f);
        } else {
            lastOutcome = R_BOO;
            react(R_BOO);
            sound(StageSounds.BOO.get(), 1.2f, 1f);
            queueTomatoes(d, r);
        }
    }

    // ---- tomatoes ----

    private void queueTomatoes(StageFrightDart d, RandomSource r) {
        int lo = Math.min(d.tomatoesMin.i(), d.tomatoesMax.i());
        int hi = Math.max(d.tomatoesMin.i(), d.tomatoesMax.i());
        // The volley never exceeds the seat count, and each seat is removed once drawn, so no seat
        // throws twice in one volley.
        int n = Math.min(audienceSize(), lo + (hi > lo ? r.nextInt(hi - lo + 1) : 0));
        List<Integer> seats = new ArrayList<>();
        for (int i = 0; i < audienceSize(); i++) seats.add(i);
        for (int i = 0; i < n && !seats.isEmpty(); i++) {
            int seat = seats.remove(r.nextInt(seats.size()));
            // Each throw waits at least 4 ticks plus a random delay within the throw window. The
            // window is kept at least 1 so nextInt gets a positive bound.
            pendingThrows.add(new int[] { seat, 4 + r.nextInt(Math.max(1, d.tomatoThrowWindow.i())) });
        }
    }

    private void tickThrows(ServerLevel level, StageFrightDart d) {
        if (pendingThrows.isEmpty()) return;
        LivingEntity p = performer;
        // The list is walked backward so removing an entry does not skip the next one.
        for (int i = pendingThrows.size() - 1; i >= 0; i--) {
            int[] t = pendingThrows.get(i);
            if (--t[1] > 0) continue;
            pendingThrows.remove(i);
            // Throws whose time comes after the show has ended are dropped without being thrown.
            if (p == null || !p.isAlive() || (phase() != SHOW && phase() != SETTING)) continue;
            throwTomato(level, p, d, t[0]);
        }
    }

    void throwTomato(ServerLevel level, LivingEntity p, StageFrightDart d, int seat) {
        StageTomato tomato = StageEntities.TOMATO.get().create(level, EntitySpawnReason.MOB_SUMMONED);
        if (tomato == null) return;
        RandomSource r = FwipRandom.get(level);

        // The flight time stays at least 6 ticks, so lob never divides by a zero sum.
        Vec3 from = seatPosition(level, seat).add(0, d.tomatoHandHeight.d(), 0);
        // Flight time varies a little per throw, and the aim is spread at random.
        int flight = Math.max(6, d.tomatoFlightTicks.i() + r.nextInt(9) - 4);
        double spread = d.tomatoSpread.d();
        // The lead uses only horizontal motion, at half the flight time.
        Vec3 aim = p.getBoundingBox().getCenter()
                // Led by where the performer is moving.
                .add(p.getDeltaMovement().multiply(flight * 0.5, 0, flight * 0.5))
                .add((r.nextDouble() - 0.5) * 2.0 * spread,
                        (r.nextDouble() - 0.5) * spread,
                        (r.nextDouble() - 0.5) * 2.0 * spread);

        tomato.setup(this, p, seat);
        tomato.snapTo(from.x, from.y, from.z, 0f, 0f);
        tomato.setDeltaMovement(lob(from, aim, flight, 0.03, 0.99));
        level.addFreshEntity(tomato);
        level.playSound(null, from.x, from.y, from.z, StageSounds.TOMATO_THROW.get(),
                SoundSource.NEUTRAL, 0.8f, 0.9f + r.nextFloat() * 0.3f);
    }

    /**
     * The initial velocity that carries a projectile with the given gravity and
     * drag from {@code from} to {@code to} in {@code ticks}.
     */
    static Vec3 lob(Vec3 from, Vec3 to, int ticks, double gravity, double drag) {
        // Horizontal distance per unit of initial speed: the drag series sum.
        double s = drag * (1 - Math.pow(drag, ticks)) / (1 - drag);
        // This is the displacement after the given ticks per unit of initial speed, with drag
        // applied before each move. For ticks = 10 and drag = 0.99 the sum is about 9.466, so a
        // 5-block horizontal gap needs vx of about 0.528. Drag must not be 1 and ticks must be
        // positive, or the sum divides by zero. The result hits only if the projectile really
        // moves with this gravity and drag.
        double vx = (to.x - from.x) / s;
        double vz = (to.z - from.z) / s;
        // This adds the height gravity takes away over the flight. With gravity 0.03, drag 0.99,
        // ticks 10 and a level target, that is 2.97 × (10 − 9.466) ≈ 1.585, so vy ≈ 0.167.
        double vy = ((to.y - from.y) + gravity * drag / (1 - drag) * (ticks - s)) / s;
        return new Vec3(vx, vy, vz);
    }

    // ---- seats and the venue ----

    /** A seat's ring position, on the ground under that spot. */
    public Vec3 seatPosition(Level level, int i) {
        StageFrightDart d = StageFrightDart.get();
        double radius = d == null ? 10 : d.audienceRadius.d();
        double a = seatAngle(seed(), i, audienceSize());
        double x = getX() + Math.cos(a) * radius;
        double z = getZ() + Math.sin(a) * radius;
        return new Vec3(x, ground(level, x, getY(), z), z);
    }

    /**
     * Top of the highest collision surface from 3 blocks above to 6 below {@code y}
     * at this column that has room above it, or {@code y} if there is none.
     */
    public static double ground(Level level, double x, double y, double z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        int by = Mth.floor(y);
        for (int dy = 3; dy >= -6; dy--) {
            m.set(bx, by + dy, bz);
            BlockState s = level.getBlockState(m);
            VoxelShape shape = s.getCollisionShape(level, m);
            if (shape.isEmpty()) continue;
            double top = m.getY() + shape.max(Direction.Axis.Y);
            m.set(bx, Mth.floor(top + 0.01), bz);
            if (level.getBlockState(m).getCollisionShape(level, m).isEmpty() || top >= m.getY() + 0.99) {
                return top;
            }
        }
        return y;
    }

    // ---- motion and AI ----

    /** Ticks airborne (outside a strike) before the stage follows the performer's height. */
    private static final int CAST_HOLD = 20;

    /**
     * Moves the stage toward the performer's feet at the configured recentre rate,
     * snapping when far away, and keeps the lights around them. The ground height
     * is held while the performer is briefly airborne or striking.
     */
    private void follow(ServerLevel level, LivingEntity p, StageFrightDart d) {
        if (p.onGround() || p.isInWater()) {
            groundY = p.getY();
            // While striking, the performer's own airborne count belongs to the slam and must not
            // be reset by landing.
            airborne = step == Step.STRIKE ? airborne : 0;  // a strike keeps its own airborne count
        } else if (step != Step.STRIKE && ++airborne > CAST_HOLD) {
            groundY = p.getY();
        }
        double gy = Double.isNaN(groundY) ? p.getY() : groundY;
        Vec3 target = new Vec3(p.getX(), gy, p.getZ());
        Vec3 pos = position();
        double dist = pos.distanceTo(target);
        // A performer more than 24 blocks away, for example after a teleport, is snapped to
        // directly. Closer ones are eased toward each tick.
        if (dist > 24.0) {
            setPos(target);
        } else if (dist > 1e-3) {
            // The rate is clamped to [0.01, 1]. At 0.25 the stage closes a quarter of the
            // remaining gap per tick.
            double rate = Math.max(0.01, Math.min(1.0, d.recentreRate.d()));
            setPos(pos.add(target.subtract(pos).scale(rate)));
        }
        if (lights != null) {
            lights.keep(level, p.blockPosition(), d.lightLevel.i(), d.lightRadius.i(), shooter(level), p);
        }
    }

    private @Nullable Entity shooter(ServerLevel level) {
        if (shooterId == null) return null;
        Entity e = level.getEntity(shooterId);
        return e != null ? e : level.getServer().getPlayerList().getPlayer(shooterId);
    }

    /**
     * The show is over while the performer lives: the curtain falls, with applause
     * if any cheer was earned and a slow clap otherwise.
     */
    void curtain(ServerLevel level, StageFrightDart d) {
        if (phase() == CURTAIN || phase() == DEATH) return;  // already down
        setPhase(CURTAIN);
        entityData.set(ATTACK, (byte) 0);
        step = Step.IDLE;
        pendingThrows.clear();
        react(cheers() > 0 ? R_APPLAUSE : R_SLOW_CLAP);
        sound(cheers() > 0 ? StageSounds.APPLAUSE.get() : StageSounds.SLOW_CLAP.get(), 1f, 1f);
        program(Mode.BOW);
    }

    /** The bow, then the crowd leaving; a show without a cheer drops the golden
     *  tomato halfway through the bow. */
    private void tickCurtain(ServerLevel level, StageFrightDart d) {
        int t = now() - phaseStart();
        int bow = Math.max(1, d.bowTicks.i());
        LivingEntity p = performer;
        // The program is released exactly on the tick the bow ends, not on every tick after it.
        if (p == null || !p.isAlive() || t >= bow) {
            // The program is handed back at the end of the bow.
            if (p instanceof Mob m && t == bow) MindAi.clear(m, PROGRAM);
        } else {
            follow(level, p, d);
            program(Mode.BOW);
        }
        // The drop can happen only on the single tick at half the bow, so a bow of 40 drops at
        // tick 20. dropGoldenTomato's own flag keeps it to once per show.
        if (t == bow / 2 && cheers() == 0 && p != null && p.isAlive()) {
            dropGoldenTomato(level, d, p.position().add(0, p.getBbHeight() * 0.5, 0));
        }
        // The crowd starts leaving only after the bow. Until then closingTick sees negative time
        // and does nothing.
        if (closingTick(level, d, t - bow, true)) close();
    }

    private void died(ServerLevel level, StageFrightDart d) {
        if (phase() == CURTAIN || phase() == DEATH) return;  // already down
        LivingEntity p = performer;
        // A performer dying in the air leaves the stage on the remembered ground, not raised to
        // their height.
        if (p != null) setPos(new Vec3(p.getX(),
                Double.isNaN(groundY) ? p.getY() : Math.min(p.getY(), groundY + 0.01), p.getZ()));
        setPhase(DEATH);
        entityData.set(ATTACK, (byte) 0);
        step = Step.IDLE;
        pendingThrows.clear();
        react(R_GASP);
        sound(StageSounds.GASP.get(), 1f, 0.9f);
        // A show that earned no cheer leaves a golden tomato.
        if (cheers() == 0 && p != null) dropGoldenTomato(level, d, p.position().add(0, 0.3, 0));
    }

    /** After the death: the gasp holds, then the audience gets up and leaves and
     *  the lights go down. */
    private void tickDeath(ServerLevel level, StageFrightDart d) {
        int t = now() - phaseStart();
        int hold = Math.max(0, d.deathGaspTicks.i());
        // The leave reaction is set once, on the first tick after the gasp hold.
        if (t == hold) react(R_LEAVE);
        if (t >= hold && closingTick(level, d, t - hold, false)) close();
    }

    /**
     * One beat of the crowd going out and the lights going down. Rows leave in order
     * (with a whoosh each if asked), then the lights go off, and the caller is told
     * when the stage is gone.
     *
     * @return true once the sinking is complete
     */
    private boolean closingTick(ServerLevel level, StageFrightDart d, int t, boolean whoosh) {
        if (t < 0) return false;
        int rows = Math.max(1, d.audienceRows.i());
        int delay = Math.max(1, d.rowFadeDelay.i());
        // With 3 rows and a delay of 5, whooshes play at t = 0, 5 and 10, at pitches 0.9, 0.98 and
        // 1.06.
        if (whoosh && t % delay == 0 && (t / delay) < rows) {
            // One whoosh per row, rising in pitch.
            sound(StageSounds.WHOOSH.get(), 0.7f, 0.9f + 0.08f * (t / delay));
        }
        // With those numbers and a row fade of 10, the lights go off at t = 25. The stage closes
        // sinkTicks later.
        int lightsOff = rows * delay + d.rowFadeTicks.i();
        if (t == lightsOff) {
            sound(StageSounds.LIGHT_POWER_DOWN.get(), 1f, 1f);
            if (lights != null) lights.clear(level);
        }
        return t >= lightsOff + Math.max(1, d.sinkTicks.i());
    }

    /** Drops the golden tomato, at most once per show and only if enabled. */
    private void dropGoldenTomato(ServerLevel level, StageFrightDart d, Vec3 at) {
        if (tomatoDropped || !d.dropGoldenTomato.on()) return;
        tomatoDropped = true;
        ItemEntity item = new ItemEntity(level, at.x, at.y, at.z,
                new ItemStack(StageItems.GOLDEN_TOMATO.get()));
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        level.playSound(null, at.x, at.y, at.z, StageSounds.GOLDEN_TOMATO_DING.get(),
                SoundSource.NEUTRAL, 0.8f, 1.3f);
    }

    /**
     * The effect ended while this show was running. If the performer is still
     * alive they get the curtain; otherwise this was the death.
     */
    void effectEnded(ServerLevel level) {
        StageFrightDart d = StageFrightDart.get();
        if (d == null) return;
        LivingEntity p = performer;
        if (p == null || !p.isAlive() || p.isDeadOrDying()) died(level, d);
        else curtain(level, d);
    }

    // ---- teardown ----

    /**
     * Ends the show: clears the lights, the performer's visual and program, and
     * discards this entity. Guarded so it runs only once.
     */
    void close() {
        if (closed) return;
        closed = true;
        if (level() instanceof ServerLevel level && lights != null) lights.clear(level);
        LivingEntity p = performer;
        if (p != null) {
            // The two-argument remove drops the entry only if it still maps to this show, so a
            // replacement show made by create stays registered.
            STAGES.remove(p, this);
            DartDataManager.clearVisual(p, VISUAL);
            if (p instanceof Mob m) MindAi.clear(m, PROGRAM);
            // Shows closed before curtain or death, such as one replaced by create, leave
            // StageShowState in place.
            if (phase() == CURTAIN || phase() == DEATH) StageShowState.clear(p);
        }
        pendingThrows.clear();
        if (!isRemoved()) discard();
    }

    @Override
    public void remove(RemovalReason reason) {
        // This handles a removal that close did not start, such as a chunk unload. The closed flag
        // keeps cleanup from running twice.
        if (!closed && level() instanceof ServerLevel level) {
            closed = true;
            if (lights != null) {
                // Unloading releases the lights; any other removal clears them.
                if (reason == RemovalReason.UNLOADED_TO_CHUNK
                        || reason == RemovalReason.UNLOADED_WITH_PLAYER) {
                    lights.release(level);
                } else {
                    lights.clear(level);
                }
            }
            LivingEntity p = performer;
            if (p != null) {
                STAGES.remove(p, this);
                DartDataManager.clearVisual(p, VISUAL);
                // Only a destroying removal takes the program off a mob performer.
                if (p instanceof Mob m && reason.shouldDestroy()) MindAi.clear(m, PROGRAM);
            }
        }
        super.remove(reason);
    }

    // ---- the performer's program ----

    private enum Mode { FREE, SETTING, TELEGRAPH, STRIKE, PAUSE, BOW }
    private Mode mode = Mode.FREE;

    /**
     * Sets what the show wants from the performer. A mob gets a {@link MindAi}
     * program while the mode is not FREE; any other performer is turned toward the
     * mode's look target directly.
     */
    private void program(Mode m) {
        mode = m;
        if (performer instanceof Mob mob) {
            if (m == Mode.FREE) {
                if (MindAi.has(mob, PROGRAM)) MindAi.clear(mob, PROGRAM);
            } else if (!MindAi.has(mob, PROGRAM)) {
                MindAi.set(mob, PROGRAM, new Program());
            }
            return;
        }
        // A non-Mob performer has no MindAi brain, so turn them by hand instead;
        // FREE leaves them be.
        if (performer != null && m != Mode.FREE) faceLook(performer);
    }

    /** Set a non-Mob performer's head and body toward the act this mode calls for. */
    private void faceLook(LivingEntity e) {
        Vec3 at = lookTarget(e);
        if (at == null) return;
        float yaw = StageAttack.yaw(at.x - e.getX(), at.z - e.getZ());
        e.setYRot(yaw);
        e.setYBodyRot(yaw);
        e.setYHeadRot(yaw);
    }

    /** The act's single point of interest this tick, or null for no opinion. */
    private @Nullable Vec3 lookTarget(LivingEntity e) {
        if (!(level() instanceof ServerLevel level)) return null;
        StageFrightDart d = StageFrightDart.get();
        return switch (mode) {
            case FREE -> null;
            case SETTING -> {
                int n = d == null ? 3 : Math.max(1, d.spotlights.i());
                // The performer's gaze moves to the next spotlight every 7 ticks. With 3 lights,
                // ticks 0–6 face light 0 and ticks 7–13 face light 1.
                int which = (int) ((level.getGameTime() / 7) % n);
                double a = lightAngle(seed(), which, n);
                double r = d == null ? 8 : d.spotlightDistance.d();
                yield new Vec3(getX() + Math.cos(a) * r, getY() + 2.5, getZ() + Math.sin(a) * r);
            }
            case TELEGRAPH, STRIKE -> lookAt != null ? lookAt : e.getEyePosition().add(dir.scale(4));
            case PAUSE -> {
                int pause = d == null ? 10 : d.aiPauseTicks.i();
                // In the second half of the pause, the performer turns to the nearest player
                // within 24 blocks, or else keeps to the chosen seat.
                if (stepTicks >= pause / 2 && audienceSize() != 0) {
                    // Late in the pause, answer the nearest player if one is close.
                    Player pl = nearestPlayer(level, e, 24);
                    yield pl != null ? pl.getEyePosition() : seatPosition(level, pauseSeat).add(0, 1.2, 0);
                }
                Vec3 seat = seatPosition(level, pauseSeat);
                yield seat.add(0, 1.2, 0);
            }
            case BOW -> {
                Player pl = nearestPlayer(level, e, 24);
                yield pl != null ? pl.getEyePosition()
                        : e.getEyePosition().add(StageAttack.direction(e.getYRot()).scale(4));
            }
        };
    }

    /** Lets MindAi drive a mob performer through the show. */
    private final class Program implements MindAi.Program {
        @Override public int priority() { return 90; }

        @Override
        public MindAi.@Nullable Move move(Mob mob) {
            // Stand still whenever the show holds the performer.
            return mode == Mode.FREE ? null : MindAi.Move.stand();
        }

        @Override
        public @Nullable Vec3 look(Mob mob) { return lookTarget(mob); }

        /** Stops the mob targeting anything while the show holds it. */
        @Override
        public boolean blocksAllTargets(Mob mob) { return mode != Mode.FREE; }
    }

    // ---- sound ----

    private void sound(SoundEvent s, float volume, float pitch) {
        level().playSound(null, getX(), getY() + 1.0, getZ(), s, SoundSource.NEUTRAL, volume, pitch);
    }

    // ---- accessors for the renderer and diagnostics ----

    public @Nullable LivingEntity performer() { return performer; }
    public Set<BlockPos> lightBlocks() { return lights == null ? Set.of() : lights.placed(); }
    public int lastOutcome() { return lastOutcome; }
    public boolean attacking() { return step == Step.TELEGRAPH || step == Step.STRIKE; }
    public boolean telegraphing() { return step == Step.TELEGRAPH; }

    // ---- entity contract: a stage asks for nothing of the world ----

    @Override public boolean isPickable() { return false; }
    @Override public boolean isAttackable() { return false; }
    @Override public boolean canBeHitByProjectile() { return false; }
    @Override public PushReaction getPistonPushReaction() { return PushReaction.IGNORE; }
    @Override public boolean isIgnoringBlockTriggers() { return true; }
    @Override protected boolean canAddPassenger(net.minecraft.world.entity.Entity passenger) { return false; }
    @Override protected boolean couldAcceptPassenger() { return false; }

    @Override
    public final boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        return false;
    }

    /** Rendered out to 96 blocks, scaled by the view scale. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        double max = 96.0 * getViewScale();
        return distance < max * max;
    }

    /**
     * A stage is never saved. Its live state exists only on the server, so an unload ends the show
     * through remove.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean savesToDisk() { return false; }

    @Override
    public int lifetime() {
        return 0;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
