package com.milelor.fwip.dart.behavior.body;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartShots;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.mixin.SpellcasterIllagerAccessor;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.illager.SpellcasterIllager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * SNEEZING: the affected entity sneezes at random intervals. Each sneeze has a windup that can block
 * attacks and ranged use, then knocks back everything in a cone in front of the nose, pushes the
 * sneezer back and sprays particles.
 */
public final class SneezingDart extends DartBehavior {
    /** Spray particle emitted by the sneeze. */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SPRAY = FwipParticles.simple("sneeze_spray");

    /** Visual id holding the windup start time ({@code gameTime & 0x7fffffff}) for the renderer. */
    public static final String VISUAL_SNEEZE = "fwip:sneeze";

    /** DartStates id, registered in the constructor. */
    static final String STATE = "fwip:sneeze";
    /** MobControl hold key that blocks attacks during the windup. */
    private static final String HOLD = "fwip:sneeze_windup";

    private static @Nullable SneezingDart instance;

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 200);
    private final ConfigValue.Int minInterval = onMob.ticks("minInterval", 40);
    private final ConfigValue.Int maxInterval = onMob.ticks("maxInterval", 80);
    private final ConfigValue.Int windup = onMob.ticks("windupTicks", 20);
    private final ConfigValue.Bool interrupts = onMob.bool("windupInterruptsAttacks", true);

    private final ConfigSpec.Builder blast = cfg.section("sneeze");
    private final ConfigValue.Dbl knockback = blast.number("knockback", 1.0, 0, 10);
    private final ConfigValue.Dbl range = blast.blocks("range", 3.0);
    private final ConfigValue.Dbl coneDegrees = blast.number("coneHalfAngle", 60.0, 1, 180, ConfigValue.Unit.DEGREES);
    private final ConfigValue.Dbl selfPush = blast.number("selfPush", 0.3, 0, 10);
    private final ConfigValue.Dbl sneezeDamage = blast.health("sneezeDamage", 0.0);

    private final ConfigSpec.Builder fx = cfg.section("feedback");
    private final ConfigValue.Int sprayParticles = fx.integer("sprayParticles", 24, 0, 256);
    private final ConfigValue.Bool sounds = fx.bool("sneezeSounds", true);

    public SneezingDart() {
        super(DartTypes.SNEEZING);
        registerEffect(MobEffectCategory.HARMFUL, 0xE6DC6E);
        instance = this;
        DartStates.register(STATE, SneezeState.CODEC);
        // Returns false only for a player who is winding up and starting a ranged weapon; any
        // other use passes.
        FwipServerHooks.onUseStart((entity, stack, hand) -> !(entity instanceof Player p
                && isWindingUp(p) && SilencingDart.isPlayerRangedWeapon(stack)));
        // Shots are vetoed by the same windup check.
        DartShots.addFireVeto(SneezingDart::isWindingUp);
    }

    /** Per-entity sneeze timer, persisted via {@link DartStates}. */
    public static final class SneezeState implements DartDataManager.TickingState {
        /**
         * Missing fields decode as countdown 40, windup 0 and sneezes 0.
         */
        static final MapCodec<SneezeState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.optionalFieldOf("countdown", 40).forGetter(s -> s.countdown),
                Codec.INT.optionalFieldOf("windup", 0).forGetter(s -> s.windup),
                Codec.INT.optionalFieldOf("sneezes", 0).forGetter(s -> s.sneezes)
        ).apply(i, SneezeState::new));

        /** Ticks until the next windup starts. */
        int countdown;
        /** Windup ticks remaining; 0 when not winding up. */
        int windup;
        int sneezes;

        SneezeState(int countdown, int windup, int sneezes) {
            this.countdown = countdown;
            this.windup = windup;
            this.sneezes = sneezes;
        }

        public int sneezes() { return sneezes; }
        public boolean windingUp() { return windup > 0; }

        @Override public String stateId() { return STATE; }

        @Override
        public boolean tick(ServerLevel level, LivingEntity host) {
            SneezingDart d = instance;
            // The hold and visual are released before reporting false, so nothing stays blocked
            // once the effect is gone or the host dies.
            if (d == null || !host.hasEffect(d.effectHolder()) || !host.isAlive()) {
                MobControl.release(host, HOLD);
                DartDataManager.clearVisual(host, VISUAL_SNEEZE);
                return false;
            }
            if (windup > 0) {
                // Keep the attack hold in place for the rest of the windup.
                if (!MobControl.isHeld(host, HOLD) && d.interrupts.on()) {
                    MobControl.hold(host, HOLD, MobControl.Hold.NO_ATTACK);
                }
                // Restore the windup start time if the visual has been cleared.
                if (DartDataManager.visual(host, VISUAL_SNEEZE) == 0) {
                    // Elapsed windup ticks are the configured length minus what remains, so a
                    // length of 20 with 15 left puts the start 5 ticks back. The max(1, …) matches
                    // the length set when the windup began.
                    long start = level.getGameTime() - (Math.max(1, d.windup.i()) - windup);
                    // Masked to a non-negative int, the same form used when the windup starts.
                    DartDataManager.setVisual(host, VISUAL_SNEEZE, (int) (start & 0x7fffffff));
                }
                if (d.interrupts.on()) d.interrupt(host); // re-asserted each windup tick
                // Pre-decrement means a windup of 20 fires the sneeze on its 20th tick. The hold
                // is released before the burst, and a fresh interval starts afterwards.
                if (--windup == 0) {
                    MobControl.release(host, HOLD);
                    d.sneeze(level, host);
                    sneezes++;
                    countdown = d.nextInterval(FwipRandom.get(level));
                }
            } else if (--countdown <= 0) {
                // At least 1 even when configured to 0, so the next tick enters the windup branch
                // and the sneeze still happens.
                windup = Math.max(1, d.windup.i());
                if (d.interrupts.on()) {
                    MobControl.hold(host, HOLD, MobControl.Hold.NO_ATTACK);
                    d.interrupt(host);
                }
                DartDataManager.setVisual(host, VISUAL_SNEEZE, (int) (level.getGameTime() & 0x7fffffff));
                if (d.sounds.on()) {
                    level.playSound(null, host.getX(), host.getEyeY(), host.getZ(), FwipSounds.SNEEZE_WINDUP.get(), SoundSource.NEUTRAL, 0.8f, host.getVoicePitch());
                }
            }
            return true;
        }
    }

    /** True while the entity is winding up a sneeze that blocks attacks; with {@code interrupts} off the windup
     *  blocks nothing. */
    public static boolean isWindingUp(LivingEntity e) {
        SneezeState st = DartDataManager.state(e, STATE, SneezeState.class);
        // With no instance, the windup counts as blocking.
        return st != null && st.windup > 0 && (instance == null || instance.interrupts.on());
    }

    /** Next inter-sneeze tick count (inclusive range). */
    int nextInterval(RandomSource r) {
        int lo = Math.min(minInterval.i(), maxInterval.i());
        int hi = Math.max(minInterval.i(), maxInterval.i());
        // Bounds are swapped if configured backwards. The defaults 40 and 80 give 40 to 80
        // inclusive via nextInt(41), and equal bounds give exactly that value.
        return lo + (hi > lo ? r.nextInt(hi - lo + 1) : 0);
    }

    @Override

    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) return;
        applyEffect(t, hit.shooter(), hit.duration(duration.i()), 1);
    }

    @Override

    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
        // A state is created only when none exists, so a repeat hit extends the effect without
        // resetting a pending countdown or windup.
        if (DartDataManager.state(target, STATE, SneezeState.class) == null) {
            DartDataManager.putState(target, new SneezeState(nextInterval(FwipRandom.get(target.level())), 0, 0));
        }
    }

    /** Skips the rest of the countdown so the windup starts on the next tick. Returns {@code true} if it took. */
    @Override
    public boolean trigger(LivingEntity target) {
        SneezeState st = DartDataManager.state(target, STATE, SneezeState.class);
        if (st == null || st.windup > 0) return false; // no state, or already winding up
        st.countdown = 1; // the next tick starts the windup
        return true;
    }

    @Override
    public void clearEffect(LivingEntity target) {
        MobControl.release(target, HOLD);
        DartDataManager.removeState(target, STATE);
        DartDataManager.clearVisual(target, VISUAL_SNEEZE);
        super.clearEffect(target);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity entity) {
        // Release the hold and drop the state and visual; ending the effect does not sneeze.
        MobControl.release(entity, HOLD);
        DartDataManager.removeState(entity, STATE);
        DartDataManager.clearVisual(entity, VISUAL_SNEEZE);
    }

    /** Stops whatever the entity is doing so the windup reads. */
    private void interrupt(LivingEntity e) {
        if (e.isUsingItem()) e.stopUsingItem(); // bow, shield, food
        if (e instanceof Creeper c && c.getSwellDir() > 0) {
            c.setSwellDir(-1); // defuse a swelling creeper
        }
        if (e instanceof SpellcasterIllager caster) {
            // Spellcasters cast without using an item: stop the cast goal and reset the spell.
            for (WrappedGoal wrapped : caster.getGoalSelector().getAvailableGoals()) {
                // Only spell goals that are currently running are stopped.
                if (wrapped.isRunning() && wrapped.getGoal() instanceof SpellcasterIllager.SpellcasterUseSpellGoal) wrapped.stop();
            }
            if (caster.isCastingSpell()) {
                caster.setIsCastingSpell(SpellcasterIllager.IllagerSpell.NONE);
                ((SpellcasterIllagerAccessor) caster).fwip$setSpellCastingTickCount(0);
            }
        }
    }

    /** The burst: a front-cone shove of everything in {@code range}, recoil on the sneezer, and the spray. */
    void sneeze(ServerLevel level, LivingEntity e) {
        Vec3 look = Vec3.directionFromRotation(e.getXRot(), e.getYHeadRot());
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking almost straight up or down leaves no horizontal direction, so the body yaw is
        // used instead.
        if (flat.lengthSqr() < 1e-6) flat = Vec3.directionFromRotation(0.0f, e.yBodyRot);
        flat = flat.normalize();
        double r = range.d();
        // Cosine of the half-angle: 60° gives 0.5, and 180° gives -1, which lets every direction
        // pass.
        double cos = Math.cos(Math.toRadians(coneDegrees.d()));
        // Spray origin: slightly in front of the eyes along the look direction.
        Vec3 nose = e.getEyePosition().add(look.scale(Math.min(0.5, e.getBbWidth() * 0.6)));

        // The inflated box is only a coarse query; the exact range test follows.
        AABB area = e.getBoundingBox().inflate(r);
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class, area,
                o -> o != e && o.isAlive() && !o.isSpectator())) {
            Vec3 to = other.getBoundingBox().getCenter().subtract(e.getEyePosition());
            Vec3 toFlat = new Vec3(to.x, 0, to.z);
            // This is the distance from the eyes to the nearest point of the other box, so large
            // entities count once any part of them is in range.
            double dist = other.getBoundingBox().distanceToSqr(e.getEyePosition());
            if (dist > r * r) continue;
            // Targets almost directly above or below have no usable horizontal direction and skip
            // the cone test.
            if (toFlat.lengthSqr() > 1e-4 && toFlat.normalize().dot(flat) < cos) continue;
            // Damage is dealt only when configured above 0.
            if (sneezeDamage.d() > 0) {
                other.hurtServer(level, level.damageSources().mobAttack(e), sneezeDamage.f());
            }
            // The ratio points from the target toward the sneezer. The self-push below passes the
            // forward look with the same convention, which sends the sneezer back.
            other.knockback(knockback.d(), e.getX() - other.getX(), e.getZ() - other.getZ(),
                    level.damageSources().generic(), 0.0f);
            // Flagged so the velocity change reaches clients.
            other.needsSync = true;
        }
        e.knockback(selfPush.d(), flat.x, flat.z, level.damageSources().generic(), 0.0f);
        e.needsSync = true;

        // Spray particles fanned across the cone.
        RandomSource rnd = FwipRandom.get(level);
        // A count of 0 sends no spray.
        int n = sprayParticles.i();
        for (int i = 0; i < n; i++) {
            // Yaw spreads over ±0.6 of the half-angle setting. Pitch spreads ±15° with a 5° upward
            // shift, since negative pitch looks up. Speed ranges from 0.18 to 0.40.
            double yaw = e.getYHeadRot() + (rnd.nextDouble() - 0.5) * coneDegrees.d() * 1.2;
            double pitch = e.getXRot() + (rnd.nextDouble() - 0.5) * 30.0 - 5.0;
            Vec3 v = Vec3.directionFromRotation((float) pitch, (float) yaw).scale(0.18 + rnd.nextDouble() * 0.22);
            level.sendParticles(SPRAY.get(), nose.x, nose.y, nose.z, 1, 0.02, 0.02, 0.02, v.x, v.y, v.z);
        }
        if (sounds.on()) {
            level.playSound(null, nose.x, nose.y, nose.z, FwipSounds.SNEEZE.get(), SoundSource.NEUTRAL, 1.0f, e.getVoicePitch());
        }
    }

    @Override
    public int defaultDuration() { return duration.i(); }

    @Override
    protected @Nullable ParticleOptions immuneParticle() { return SPRAY.get(); }

    public @Nullable Holder<MobEffect> holder() { return effectHolder(); }

}
