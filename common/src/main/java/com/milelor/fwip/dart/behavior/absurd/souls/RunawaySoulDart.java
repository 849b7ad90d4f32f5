package com.milelor.fwip.dart.behavior.absurd.souls;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.mind.MindAi;
import com.milelor.fwip.util.FwipRandom;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Runaway Soul. The target's soul pops out of its body and drifts off.
 *
 * <p>While the soul is out, the host's mind is replaced by {@link Chase}: it
 * follows its soul and targets nothing. When the effect ends the soul turns back
 * toward the host ({@link RunawaySoulEntity#startReturn}), and once it reaches the
 * host the two rejoin and the host is released.</p>
 */
public final class RunawaySoulDart extends DartBehavior {

    /** Client cue: the soul has left the host. */
    public static final String VISUAL_SOULLESS = "fwip:runaway_soul_out";
    /**
     * Client cue: the soul has rejoined and the host is shuddering back to life.
     * Distinct from {@link #VISUAL_SOULLESS}.
     */
    public static final String VISUAL_REJOIN = "fwip:runaway_soul_rejoin";
    /** The {@link MindAi} program key. */
    static final String PROGRAM = "fwip:runaway_soul";
    /** Priority of the {@link Chase} program. */
    public static final int PRIORITY = 120;

    public final ConfigValue.Int duration = cfg.ticks("duration", 300);

    /** Soul locomotion. */
    private final ConfigSpec.Builder soulCfg = cfg.section("soul");
    /** Cruising pace when free-roaming, in blocks/tick. */
    public final ConfigValue.Dbl driftSpeed = soulCfg.number("driftSpeed", 0.30D, 0.0D, 4.0D, ConfigValue.Unit.BLOCKS_PER_TICK);
    /** How far off the host the soul pops out when the dart strikes. */
    public final ConfigValue.Dbl popDistance = soulCfg.blocks("popOutDistance", 1.5D);
    /**
     * Height (blocks) the soul hovers at as it drifts. Range: 0 up to 8 blocks.
     */
    public final ConfigValue.Dbl hoverHeight = soulCfg.number("hoverHeight", 0.35D, 0.0D, 8.0D, ConfigValue.Unit.BLOCKS);
    /** How fast the soul climbs to its hover height, in blocks/tick. */
    public final ConfigValue.Dbl climbSpeed = soulCfg.number("climbSpeed", 0.30D, 0.0D, 4.0D, ConfigValue.Unit.BLOCKS_PER_TICK);
    /** Pace when running back to the host, in blocks/tick. */
    public final ConfigValue.Dbl returnSpeed = soulCfg.number("returnSpeed", 1.2D, 0.05D, 8.0D, ConfigValue.Unit.BLOCKS_PER_TICK);

    /** Knocking the soul around. */
    private final ConfigSpec.Builder steerCfg = cfg.section("steering");
    /** Whether hits shove the soul. */
    public final ConfigValue.Bool hitsKnock = steerCfg.bool("hitsKnockTheSoul", true);
    /** How far a hit throws the soul. */
    public final ConfigValue.Dbl knockDistance = steerCfg.blocks("knockDistance", 6.0D);
    /**
     * How long a knock lasts (ticks). Range: 1 up to 200 ticks.
     */
    public final ConfigValue.Int knockTicks = steerCfg.integer("knockTime", 12, 1, 200, ConfigValue.Unit.TICKS);

    /** How the host chases its soul. */
    private final ConfigSpec.Builder chaseCfg = cfg.section("chase");
    /** Speed multiplier the host uses when pathing to its soul. */
    public final ConfigValue.Dbl chaseSpeed = chaseCfg.multiplier("chaseSpeed", 1.4D);
    /** How close the host counts as having reached its soul. */
    public final ConfigValue.Dbl reachMargin = chaseCfg.number("reachMargin", 0.3D, 0.0D, 4.0D, ConfigValue.Unit.BLOCKS);

    /** Sounds and other feedback. */
    private final ConfigSpec.Builder feedbackCfg = cfg.section("feedback");
    public final ConfigValue.Bool soulSounds = feedbackCfg.bool("soulSounds", true);
    /**
     * Ticks between the host's soul noises while the soul is out.
     * Range: 1 up to 2400 ticks.
     */
    public final ConfigValue.Int wailInterval = feedbackCfg.integer("wailInterval", 80, 1, 2400, ConfigValue.Unit.TICKS);
    /** How long the rejoin tremor lasts (ticks). */
    public final ConfigValue.Int rejoinShudder = feedbackCfg.ticks("rejoinShudder", 10);

    private static @Nullable RunawaySoulDart instance;

    public RunawaySoulDart() {
        super(DartTypes.RUNAWAY_SOUL);
        registerEffect(MobEffectCategory.HARMFUL, 0x6FE4EE);
        // The last constructed instance wins; get() falls back to the registry while none has been
        // built.
        instance = this;
        // A mob killed while its soul is out takes its soul with it.
        FwipServerHooks.onDeath((e, src) -> {
            // Deaths are only handled on the server, where souls can be looked up.
            if (e instanceof Mob mob && !mob.level().isClientSide()) {
                RunawaySoulEntity soul = soulOf(mob);
                if (soul != null) {
                    soul.fadeAway();
                }
            }
            return true;
        });
    }

    public static RunawaySoulDart get() {
        return instance != null ? instance : (RunawaySoulDart) DartBehaviors.get(DartTypes.RUNAWAY_SOUL);
    }

    @Override
    public void onHitEntity(DartHit hit) {
        if (SoulsUtil.playerImmune(this, hit)) {
            return;
        }
        // Non-mobs and dead mobs are ignored.
        if (!(hit.target() instanceof Mob mob) || !mob.isAlive()) {
            return;
        }
        Vec3 away = awayDirection(mob, hit.shooter(), hit.dir());
        // The dart hit decides the tick count, with the configured duration as its default.
        start(hit.level(), mob, hit.shooter(), away, hit.duration(duration.i()));
    }

    /**
     * Set the soul free and apply the effect for {@code ticks}.
     *
     * <p>If a soul is already out and not on its way back, it is kept and only its
     * shooter is updated; the effect is applied again either way.</p>
     */
    public void start(ServerLevel level, Mob mob, @Nullable Entity shooter, Vec3 away, int ticks) {
        RunawaySoulEntity soul = soulOf(mob);
        // A returning soul is replaced rather than turned around, so a fresh hit always sends out
        // a new soul.
        if (soul == null || soul.isReturning()) {
            // No soul yet, or one already returning: replace it with a fresh one.
            if (soul != null) {
                soul.discard();
            }
            soul = RunawaySoulEntity.popOut(level, mob, shooter, away);
        } else if (shooter != null) {
            soul.setShooter(shooter);
        }

        // Amplifier 0, not ambient, with particles and icon shown; a repeat hit reapplies the
        // effect with the new tick count.
        mob.addEffect(new MobEffectInstance(effectHolder(), ticks, 0, false, true, true), shooter);
        // Reinstalled on every start, giving a new Chase whose cached soul is empty.
        install(mob);
    }

    /**
     * Which way the soul bolts: outward from the shooter when there is one,
     * otherwise the fallback, flattened onto the ground.
     */
    static Vec3 awayDirection(Entity mob, @Nullable Entity shooter, Vec3 fallback) {
        Vec3 d = shooter != null
                ? mob.position().subtract(shooter.position())
                : fallback;
        // Drop the vertical part so the soul bolts along the ground, never up or down.
        d = new Vec3(d.x, 0.0D, d.z);
        // A squared length under 1.0E-6 means a horizontal length under 0.001 blocks, e.g. a
        // shooter standing straight above the mob.
        if (d.lengthSqr() < 1.0E-6D) {
            d = new Vec3(fallback.x, 0.0D, fallback.z);
        }
        if (d.lengthSqr() < 1.0E-6D) {
            // No horizontal direction at all: run the way the mob faces.
            d = Vec3.directionFromRotation(0.0F, mob.getYRot());
        }
        // Never zero length here, since the facing vector from a zero pitch is horizontal and of
        // unit length.
        return d.normalize();
    }

    private void install(Mob mob) {
        MindAi.set(mob, PROGRAM, new Chase(mob));
        DartDataManager.setVisual(mob, VISUAL_SOULLESS, 1);
    }

    @Override
    public void effectResumed(LivingEntity e, int amplifier) {
        if (!(e instanceof Mob mob) || !(e.level() instanceof ServerLevel level)) {
            return;
        }
        // With the effect active but no soul in range, a new one pops out facing the mob's way,
        // with no shooter.
        if (soulOf(mob) == null) {
            // No soul around: pop out a new one.
            RunawaySoulEntity.popOut(level, mob, null, Vec3.directionFromRotation(0.0F, mob.getYRot()));
        }
        install(mob);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        RunawaySoulEntity soul = soulOf(e);
        // The soul only starts back when both it and the host are alive; otherwise the host is
        // released straight away.
        if (soul != null && soul.isAlive() && e.isAlive()) {
            soul.startReturn();
        } else {
            // No soul to bring back, or the host is dead: just release it.
            release(e);
        }
    }

    /**
     * Drop the chase program and the soulless visual. The soul itself is left alone.
     */
    void release(LivingEntity e) {
        if (e instanceof Mob mob) {
            MindAi.clear(mob, PROGRAM);
        }
        DartDataManager.clearVisual(e, VISUAL_SOULLESS);
    }

    /** The soul reached the host. Rejoin. */
    void rejoined(ServerLevel level, LivingEntity host, RunawaySoulEntity soul) {
        Vec3 c = host.getBoundingBox().getCenter();
        // Particles spread across 40% of the host's width and 35% of its height around its centre.
        level.sendParticles(SoulsParticles.SOUL_WISP.get(), c.x, c.y, c.z, 24,
                host.getBbWidth() * 0.4D, host.getBbHeight() * 0.35D, host.getBbWidth() * 0.4D, 0.06D);
        level.sendParticles(ParticleTypes.SOUL, c.x, c.y, c.z, 8,
                host.getBbWidth() * 0.3D, host.getBbHeight() * 0.3D, host.getBbWidth() * 0.3D, 0.02D);
        if (soulSounds.on()) {
            SoulsUtil.sound(level, c, SoulsSounds.SOUL_REJOIN.get(), host.getSoundSource(), 1.0F, 1.0F);
        }

        // Discard before releasing, so soulOf stops finding this soul once it is no longer alive.
        soul.discard();
        release(host);
        // Removing the effect after the release leaves the host with no effect, no chase program
        // and no soulless visual.
        if (host.hasEffect(effectHolder())) {
            host.removeEffect(effectHolder());
        }

        // The tremor: a fresh value each rejoin so the client always sees a change,
        // cleared again once the shudder time has passed.
        DartDataManager.setVisual(host, VISUAL_REJOIN, (int) (level.getGameTime() & 0x3FFFFFFFL) + 1);
        // The rejoin visual is cleared this many ticks after it is set.
        int shudder = rejoinShudder.i();
        Later.run(level, shudder, () -> DartDataManager.clearVisual(host, VISUAL_REJOIN));
    }

    /** The host's live soul, or {@code null} if none is within range. */
    public static @Nullable RunawaySoulEntity soulOf(LivingEntity host) {
        if (!(host.level() instanceof ServerLevel level)) {
            return null;
        }
        // Only souls within 256 blocks of the host's box are found; a soul that strays farther
        // counts as gone. If several match, the first returned is used.
        AABB box = host.getBoundingBox().inflate(256.0D);
        List<RunawaySoulEntity> souls = level.getEntitiesOfClass(RunawaySoulEntity.class, box,
                s -> s.isAlive() && host.getUUID().equals(s.hostUuid()));
        return souls.isEmpty() ? null : souls.get(0);
    }

    // ------------------------------------------------------------------ Chase program

    /**
     * The host's whole mind while its soul is out: follow it, and
     * {@link MindAi.Program#blocksAllTargets target nothing}.
     */
    private final class Chase implements MindAi.Program {
        private final Mob mob;
        private @Nullable RunawaySoulEntity cached;

        Chase(Mob mob) {
            this.mob = mob;
        }

        /** Looked up again whenever the cached soul is missing or dead. */
        private @Nullable RunawaySoulEntity soul() {
            // A live cached soul is reused, so the 256-block search only runs when it is missing
            // or dead.
            if (cached == null || !cached.isAlive()) {
                cached = soulOf(mob);
            }
            return cached;
        }

        @Override
        public int priority() {
            return PRIORITY;
        }

        @Override
        public MindAi.@Nullable Move move(Mob m) {
            RunawaySoulEntity s = soul();
            // While the soul is returning the host stands still and lets it come back.
            if (s == null || s.isReturning()) {
                return MindAi.Move.stand();
            }
            return MindAi.Move.path(s.position(), chaseSpeed.d());
        }

        @Override
        public @Nullable Vec3 look(Mob m) {
            RunawaySoulEntity s = soul();
            // With no soul the look target is null.
            return s != null ? s.getBoundingBox().getCenter() : null;
        }

        @Override
        public boolean blocksAllTargets(Mob m) {
            // Blocks every target for as long as the program is installed.
            return true;
        }
    }

    // ------------------------------------------------------------------ defaults and effect hooks

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return SoulsParticles.SOUL_WISP.get();
    }

    @Override
    public boolean endPuff() {
        return false;
    }
    @Override public int defaultDuration() { return duration.i(); }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        if (target instanceof Mob mob && target.level() instanceof ServerLevel level) {
            start(level, mob, shooter, awayDirection(mob, shooter, Vec3.directionFromRotation(0.0F, mob.getYRot())), ticks);
        }
    }

    @Override
    public void clearEffect(LivingEntity target) {
        // The base clear runs first; the rejoin is then immediate, with no walk back.
        super.clearEffect(target);
        RunawaySoulEntity soul = soulOf(target);
        // Off the server, or with no soul in range, only the program and visual are dropped.
        if (soul != null && target.level() instanceof ServerLevel level) {
            rejoined(level, target, soul);
        } else {
            release(target);
        }
    }

    @Override
    public boolean trigger(LivingEntity target) {
        RunawaySoulEntity soul = soulOf(target);
        if (soul == null) {
            // Returns false when there is no soul to recall.
            return false;
        }
        // The effect is removed after the return starts, so the host is not held at the full
        // duration while it waits.
        soul.startReturn();
        if (target.hasEffect(effectHolder())) {
            target.removeEffect(effectHolder());
        }
        return true;
    }

    /**
     * A knock moved the soul: particles and a sound where the soul is.
     */
    void knocked(ServerLevel level, RunawaySoulEntity soul) {
        Vec3 c = soul.getBoundingBox().getCenter();
        level.sendParticles(SoulsParticles.SOUL_WISP.get(), c.x, c.y, c.z, 10, 0.25D, 0.25D, 0.25D, 0.08D);
        if (soulSounds.on()) {
            // The knock pitch is random between 1.1 and 1.3.
            SoulsUtil.sound(level, c, SoulsSounds.SOUL_KNOCK.get(), SoundSource.NEUTRAL,
                    1.0F, 1.1F + FwipRandom.get(level).nextFloat() * 0.2F);
        }
    }
}
