/*
 * Makes a struck mob attack whatever creature is nearest, and gives a struck player Strength
 * instead. A hit or direct application records the shooter in a saved state and adds the effect.
 * The effect hooks then add a damage modifier, a visual flag and a targeting program, which
 * effectTick restores if it goes missing. The program calls pickTarget, which reads the saved
 * shooter back, and keeps its choice for switchTicks before picking again. effectEnded removes
 * everything the hooks added.
 */
package com.milelor.fwip.dart.behavior.mind;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * <b>Berserk</b> — turns a creature against those around it. A {@link Program} retargets
 * the nearest creature in range every {@code switchTicks} — same kind included for mobs,
 * and by default <b>pets turn on their owner</b> — with the dart's shooter as fallback.
 * Mobs also hit harder ({@code +attackDamageBonus}). <b>Players</b> never lose control:
 * they get <b>Strength</b> plus an optional vignette effect.
 */
public final class BerserkDart extends DartBehavior {
    /**
     * Visual key set while a non-player is affected, and cleared when the effect ends.
     */
    public static final String VISUAL = "fwip:berserk";
    /**
     * PROGRAM keys the MindAi program slot; STATE keys the saved State and must match
     * State.stateId.
     */
    private static final String PROGRAM = "fwip:berserk", STATE = "fwip:mind/berserk";
    /**
     * Fixed id for the damage modifier, so it can be found, kept from being added twice, and
     * removed.
     */
    private static final Identifier DAMAGE_ID = Fwip.id("berserk_damage");
    /**
     * Set by the constructor for the static helpers; until then they report no berserk and a
     * multiplier of 1.
     */
    private static BerserkDart instance;

    /**
     * Saved per entity so pickTarget can leave out the shooter as a normal target and fall back to
     * it; empty when there was no shooter.
     */
    public record State(Optional<UUID> shooter) implements DartState {
        public static final MapCodec<State> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                MindUtil.UUID_CODEC.optionalFieldOf("shooter").forGetter(State::shooter)).apply(i, State::new));

        @Override public String stateId() { return STATE; }
    }

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 140);
    private final ConfigValue.Dbl range = onMob.blocks("range", 12);
    private final ConfigValue.Int switchTicks = onMob.integer("switchTicks", 40, 1, 1200, ConfigValue.Unit.TICKS);
    /**
     * Fraction from 0 to 10, used both as the modifier amount and in damageMultiplier; the default
     * 0.20 means +20%.
     */
    private final ConfigValue.Dbl damageBonus = onMob.number("attackDamageBonus", 0.20, 0, 10, ConfigValue.Unit.PERCENT);
    private final ConfigValue.Dbl chaseSpeed = onMob.multiplier("chaseSpeed", 1.15);
    private final ConfigSpec.Builder who = cfg.section("who");
    private final ConfigValue.Bool ownKind = who.bool("attacksOwnKind", true);
    private final ConfigValue.Bool attacksPlayers = who.bool("attacksPlayers", true);
    private final ConfigValue.Bool targetsShooter = who.bool("targetsShooter", true);
    private final ConfigValue.Dbl shooterRange = who.blocks("shooterRange", 32);
    private final ConfigValue.Bool petsTurnOnOwner = who.bool("petsTurnOnOwner", true);
    private final ConfigSpec.Builder fx = cfg.section("feedback");
    private final ConfigValue.Int particleInterval = fx.integer("angerParticleInterval", 8, 1, 200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Int angerParticles = fx.count("angerParticles", 2, 32);
    private final ConfigValue.Bool roar = fx.bool("roar", true);
    private final ConfigSpec.Builder players = cfg.section("players");
    private final ConfigValue.Int playerDuration = players.ticks("playerDuration", 70);
    private final ConfigValue.Int playerStrength = players.integer("playerStrengthAmplifier", 0, 0, 255);
    private final ConfigValue.Bool playerVignette = players.bool("playerVignette", true);

    public BerserkDart() {
        super(DartTypes.BERSERK);
        registerEffect(MobEffectCategory.HARMFUL, 0xB3202A);
        pullAffects(MobEffects.STRENGTH);
        // Registers the codec under STATE so the saved State can be read back.
        DartStates.register(STATE, State.CODEC);
        instance = this;
    }

    /** The damage bonus on berserked attackers (the attribute modifier is the mob path). */
    public static double damageMultiplier(LivingEntity mob) {
        // Returns 1 when the instance or effect is not set up, or the entity is not affected; with
        // the default 0.20 it returns 1.2.
        return (instance != null && instance.effectHolder() != null && mob.hasEffect(instance.effectHolder()))
                ? 1 + instance.damageBonus.d() : 1;
    }

    public static boolean isBerserk(LivingEntity e) {
        return instance != null && instance.effectHolder() != null && e.hasEffect(instance.effectHolder());
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) return;
        // Players get only Strength and the optional vignette for the fixed playerDuration, with
        // no saved state or program.
        if (t instanceof Player) {
            int d = playerDuration.i();
            t.addEffect(new MobEffectInstance(MobEffects.STRENGTH, d, playerStrength.i()), hit.shooter());
            if (playerVignette.on()) t.addEffect(new MobEffectInstance(effectHolder(), d, 0), hit.shooter());
            return;
        }
        // Mobs go through apply with a duration that hit.duration derives from the configured
        // default.
        apply(t, hit.shooter(), hit.duration(duration.i()));
        if (roar.on()) {
            // The pitch varies from 0.9 to 1.1.
            hit.level().playSound(null, t.getX(), t.getY(), t.getZ(), FwipSounds.BERSERK_ROAR.get(), SoundSource.HOSTILE,
                    1.0F, 0.9F + FwipRandom.get(hit.level()).nextFloat() * 0.2F);
        }
    }

    private void apply(LivingEntity t, @Nullable Entity shooter, int ticks) {
        // The shooter is stored before the effect is added, so any hook or program that runs
        // afterwards can read it.
        DartDataManager.putState(t, new State(Optional.ofNullable(shooter).map(Entity::getUUID)));
        t.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
    }

    /**
     * Returns true so effectTick runs every tick, which it needs for the particle timing and the
     * program check.
     */
    @Override public boolean effectTicksEvery(int age, int amp) { return true; }

    @Override
    public void effectAdded(LivingEntity e, int amp) {
        if (e instanceof Player) return;
        addDamageModifier(e);
        DartDataManager.setVisual(e, VISUAL, 1);
        if (e instanceof Mob mob) MindAi.set(mob, PROGRAM, new Program(mob));
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amp) {
        if (e instanceof Player) return;
        // Math.max keeps the modulo divisor at 1 or more.
        if (e.tickCount % Math.max(1, particleInterval.i()) == 0) {
            level.sendParticles(MindParticles.BERSERK_ANGER.get(), e.getX(), e.getEyeY() + 0.35, e.getZ(),
                    angerParticles.i(), e.getBbWidth() * 0.4, 0.15, e.getBbWidth() * 0.4, 0.01);
        }
        // addDamageModifier skips a modifier that is already there, so running this repair step
        // again is harmless.
        if (e instanceof Mob mob && !MindAi.has(mob, PROGRAM)) { // restore the program if it's missing
            addDamageModifier(e);
            DartDataManager.setVisual(e, VISUAL, 1);
            MindAi.set(mob, PROGRAM, new Program(mob));
        }
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        AttributeInstance a = e.getAttribute(Attributes.ATTACK_DAMAGE);
        // The entity may have no attack-damage attribute, hence the null check.
        if (a != null) a.removeModifier(DAMAGE_ID);
        DartDataManager.clearVisual(e, VISUAL);
        DartDataManager.removeState(e, STATE);
        if (e instanceof Mob mob) {
            MindAi.clear(mob, PROGRAM);
            // Clearing the target stops the mob from still attacking its last forced victim once
            // the program is gone.
            MindAi.setTarget(mob, null);
        }
    }

    private void addDamageModifier(LivingEntity e) {
        AttributeInstance a = e.getAttribute(Attributes.ATTACK_DAMAGE);
        if (a != null && !a.hasModifier(DAMAGE_ID)) {
            // ADD_MULTIPLIED_BASE scales base attack damage, so 0.20 turns a base of 5 into 6.
            a.addTransientModifier(new AttributeModifier(DAMAGE_ID, damageBonus.d(), AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /**
     * Looks first for the nearest allowed creature within range, then falls back to the shooter.
     * The shooter is left out of the first search so that it can only be chosen through the
     * fallback, which has its own rules.
     */
    @Nullable LivingEntity pickTarget(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level)) return null;
        State st = DartDataManager.state(mob, STATE, State.class);
        UUID shooter = st == null ? null : st.shooter().orElse(null);
        LivingEntity owner = mob instanceof OwnableEntity o ? o.getOwner() : null;
        // Each filter turns off one group: same type unless attacksOwnKind, players unless
        // attacksPlayers, the owner unless petsTurnOnOwner.
        LivingEntity best = MindUtil.nearest(level, LivingEntity.class, mob, range.d(),
                e -> e != mob && MindUtil.isCreature(e) && !e.getUUID().equals(shooter)
                        && mob.canAttack(e)
                        && (ownKind.on() || e.getType() != mob.getType())
                        && (attacksPlayers.on() || !(e instanceof Player))
                        && (petsTurnOnOwner.on() || e != owner)); // pets don't turn on their master
        if (best != null) return best;
        if (!targetsShooter.on()) return null;
        Entity s = MindUtil.entity(level, shooter);
        // The fallback applies the player and owner rules again, because the first search did not
        // check the shooter.
        if ((!attacksPlayers.on() && s instanceof Player) || (!petsTurnOnOwner.on() && s == owner)) return null;
        // Compares squared distances; with the default shooterRange of 32 the shooter must be
        // within 1024.
        return s instanceof LivingEntity ls && ls.isAlive() && MindUtil.isCreature(ls)
                && ls.distanceToSqr(mob) <= shooterRange.d() * shooterRange.d() ? ls : null;
    }

    /**
     * One instance is created per mob; it caches the current target so that forcedTarget and move
     * agree between picks.
     */
    private final class Program implements MindAi.Program {
        private final Mob mob;
        @Nullable
        private LivingEntity current;
        /**
         * Game time of the last pick.
         */
        private long pickedAt = Long.MIN_VALUE;

        Program(Mob mob) { this.mob = mob; }

        @Override public int priority() { return MindAi.P_BERSERK; }

        private @Nullable LivingEntity target() {
            long now = mob.level().getGameTime();
            // A target that is dead, removed or no longer a creature is dropped, which forces a
            // new pick at once.
            if (current != null && (!current.isAlive() || current.isRemoved() || !MindUtil.isCreature(current))) current = null;
            // With switchTicks 40 and a pick at tick 1000, the next pick happens at 1040; it may
            // return the same entity or null.
            if (current == null || now - pickedAt >= switchTicks.i()) {
                current = pickTarget(mob);
                pickedAt = now;
            }
            return current;
        }

        @Override public @Nullable LivingEntity forcedTarget(Mob mob) { return target(); }

        @Override
        public MindAi.@Nullable Move move(Mob mob) {
            LivingEntity t = target();
            // No target means no move; otherwise the mob chases at the chaseSpeed multiplier.
            return t == null ? null : MindAi.Move.attack(t, chaseSpeed.d());
        }
    }

    /** True when {@code mob} is berserk and focused on {@code target}. */
    public static boolean forces(Mob mob, LivingEntity target) {
        // Compares by identity with whatever target MindAi currently forces on the mob.
        return isBerserk(mob) && MindAi.forcedTarget(mob) == target;
    }

    @Override protected @Nullable ParticleOptions immuneParticle() { return MindParticles.BERSERK_ANGER.get(); }
    @Override public int defaultDuration() { return duration.i(); }

    /**
     * Same split as onHitEntity without the roar; here players get the given ticks instead of
     * playerDuration.
     */
    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        if (target instanceof Player) {
            target.addEffect(new MobEffectInstance(MobEffects.STRENGTH, ticks, playerStrength.i()), shooter);
            if (playerVignette.on()) target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
            return;
        }
        apply(target, shooter, ticks);
    }

    @Override
    public void clearEffect(LivingEntity target) {
        super.clearEffect(target);
        // The player path adds Strength as a separate effect, so clearing has to remove it
        // explicitly.
        if (target instanceof Player) target.removeEffect(MobEffects.STRENGTH);
    }
}
