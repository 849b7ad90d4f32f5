package com.milelor.fwip.dart;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.config.SystemValues;
import com.milelor.fwip.effect.DartMobEffect;
import com.milelor.fwip.effect.EffectEndCue;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.pull.PullContext;
import com.milelor.fwip.registry.Reg;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Everything unique to one dart type. Implementations override individual hooks; the base defaults do nothing special.
 *
 * <p>Every dart gets the same shared "dart_rules" config section — impact damage multiplier, whether it affects players, whether
 * mobs can pull it, and the pull override — and each dart may add its own values in its own constructor via {@code cfg}.
 */
public abstract class DartBehavior {

    /** Per-behaviour "when pulled" setting, set in the dart's own config. {@code AS_LISTED} uses the dart's built-in {@code PullRule}. */
    public enum PullOverride { AS_LISTED, REDUCE, CANCEL, NONE }

    /**
     * The dart type this behaviour belongs to; it is also the key it is registered under, so each
     * instance must have a type no other behaviour uses.
     */
    protected final DartType type;
    /** The dart's server config builder; dart-specific values are added here. */
    protected final ConfigSpec.Builder cfg;
    /** The dart's client config section; client-side values are added here. */
    protected final ConfigSpec.Builder clientCfg;
    /** Whether this dart is enabled. Default {@code true}. */
    public final ConfigValue.Bool enabled;
    /**
     * Stays null until registerEffect runs, and a second call is refused, so a dart has at most
     * one main effect.
     */
    private @Nullable RegistryEntry<MobEffect, DartMobEffect> effect;
    /**
     * Extra effects declared through pullAffects, kept in declaration order; reduceEffects handles
     * them after the dart's own effect.
     */
    private final java.util.List<net.minecraft.core.Holder<MobEffect>> pullEffects = new java.util.ArrayList<>();

    /** Multiplier for the dart's impact damage. Default {@code 1.0}. */
    public final ConfigValue.Dbl impactDamageMultiplier;
    /** Whether the dart affects players. Default {@code true}. */
    public final ConfigValue.Bool affectsPlayers;
    /** Whether mobs can pull this dart. Default {@code true}. */
    public final ConfigValue.Bool mobsCanPull;
    /**
     * The per-dart "when pulled" override, or {@code null} when it would never be consulted: for darts whose type rule is
     * {@code SPECIAL}, and for darts that implement {@link #onPulled} themselves ({@link #ownsPull}).
     */
    public final ConfigValue.@org.jspecify.annotations.Nullable Choice<PullOverride> pullOverride;

    /**
     * Every config value is created here, once per instance, with "enabled" ahead of the shared
     * dart_rules section.
     */
    protected DartBehavior(DartType type) {
        this.type = type;
        this.cfg = FwipConfig.server("darts." + type.path(), type.group().configCategory(), type.path());
        this.clientCfg = DartBehavior.clientValues(type);
        this.enabled = cfg.bool("enabled", true);
        ConfigSpec.Builder rules = cfg.section("dart_rules")
                .sharedLang("fwip.config.dart_rules");
        this.impactDamageMultiplier = rules.multiplier("impactDamageMultiplier", 1.0);
        this.affectsPlayers = rules.bool("affectsPlayers", true);
        this.mobsCanPull = rules.bool("mobsCanPull", true);
        // getClass() is the concrete subclass even during construction, so a dart that overrides
        // onPulled never gets the pullRuleOverride entry.
        this.pullOverride = (type.pullRule() == PullRule.SPECIAL || DartBehavior.ownsPull(getClass())) ? null
                : rules.choice("pullRuleOverride", PullOverride.class, PullOverride.AS_LISTED);
    }

    /** True when the given behaviour class declares its own {@link #onPulled}, so the pull override would never be consulted. */
    private static boolean ownsPull(Class<?> behavior) {
        try {
            // onPulled is public, so getMethod always finds it; its declaring class is the
            // most-derived class that overrides it.
            return behavior.getMethod("onPulled", PullContext.class).getDeclaringClass() != DartBehavior.class;
        } catch (NoSuchMethodException impossible) {
            // Cannot be reached while onPulled stays public on this class; false leaves the
            // override entry in place.
            return false;
        }
    }

    /** The pull rule actually in force, folding in the optional per-behaviour override. */
    public final PullRule effectivePullRule() {
        // No override entry exists, so the type's own rule is used unchanged.
        if (pullOverride == null) return type.pullRule();
        // Read on every call, so a changed config value applies from the next pull onwards.
        return switch (pullOverride.get()) {
            case AS_LISTED -> type.pullRule();
            case REDUCE -> PullRule.REDUCE;
            case CANCEL -> PullRule.CANCEL;
            case NONE -> PullRule.NONE;
        };
    }

    /** The client-side config section for one dart. */
    public static ConfigSpec.Builder clientValues(DartType type) {
        return FwipConfig.client("darts." + type.path(), type.group().configCategory(), type.path()).section("client");
    }

    public final DartType type() { return type; }

    /** Whether this dart takes part in the game at all right now (server config, plus the absurd master switch for absurd darts). */
    public boolean isEnabled() {
        // The dart's own switch being off wins over the absurd master switch.
        if (!enabled.on()) return false;
        return !type.isAbsurd() || CoreValues.General.ABSURD_DARTS.on();
    }

    // ===== life cycle =====

    /** Register this dart's mob effect; may only be called once per dart. */
    protected final RegistryEntry<MobEffect, DartMobEffect> registerEffect(MobEffectCategory category, int color) {
        // Refusing a second registration stops two effects being registered under the same path.
        if (effect != null) throw new IllegalStateException("effect already registered for " + type.path());
        // The supplier defers building the effect until the registry asks for it; the effect keeps
        // a reference to this behaviour.
        effect = Reg.of(Registries.MOB_EFFECT, type.path(), () -> new DartMobEffect(category, color, this));
        return effect;
    }

    /** Register an extra mob effect this dart can apply, beside its main one from {@link #registerEffect}. */
    protected final <E extends MobEffect> RegistryEntry<MobEffect, E> registerExtraEffect(
            String path, java.util.function.Supplier<E> factory) {
        return Reg.of(Registries.MOB_EFFECT, path, factory);
    }

    /** Declare an extra mob effect that {@link #reduceEffects} shortens when this dart is pulled. */
    protected final void pullAffects(net.minecraft.core.Holder<MobEffect> effect) {
        pullEffects.add(effect);
    }

    public @Nullable RegistryEntry<MobEffect, DartMobEffect> effectEntry() { return effect; }
    /**
     * Null when this dart never registered a main effect.
     */
    public @Nullable Holder<MobEffect> effectHolder() { return effect == null ? null : effect.holder(); }

    // ===== hit / block callbacks =====

    /** Called server-side just before a dart hit is applied to a living target. */
    public void beforeDamage(DartHit hit) { }

    /** Called when the dart's damage was refused. */
    public void damageRefused(DartHit hit) { }

    /** The damage the dart's impact deals: receives the base value and returns the amount to deal. Identity by default. */
    public float impactDamage(DartHit hit, float baseline) {
        return baseline;
    }

    /** Custom payload on an impact hit (apply an effect, deal extra damage). */
    public void onHitEntity(DartHit hit) { }

    /** A control effect was blocked by immunity; shows {@link #immuneParticle} around the target. */
    public void controlBlocked(DartHit hit) {
        // A null particle skips the puff entirely; otherwise 8 particles spread 0.3 blocks around
        // a point at 60% of the target's height.
        net.minecraft.core.particles.ParticleOptions p = immuneParticle();
        if (p != null) hit.level().sendParticles(p,
                hit.target().getX(), hit.target().getY() + hit.target().getBbHeight() * 0.6, hit.target().getZ(),
                8, 0.3, 0.3, 0.3, 0.02);
    }

    /** Particle shown when the dart's effect is blocked by immunity. Default smoke; {@code null} = silent. */
    protected net.minecraft.core.particles.@Nullable ParticleOptions immuneParticle() {
        return net.minecraft.core.particles.ParticleTypes.SMOKE;
    }

    /** Whether the dart sticks in the hit target. */
    public boolean sticks(DartHit hit) { return true; }

    /** A dart hit something that is not a living being. Return {@code true} when the dart handled it. */
    public boolean onHitNonLiving(DartHit.NonLiving hit) { return false; }

    /** A dart hit a block; decides what happens to the dart. */
    public BlockOutcome onHitBlock(DartBlockHit hit) { return BlockOutcome.STICK; }

    /** Called when {@code shooter} fires the dart. */
    public void onFired(com.milelor.fwip.entity.DartEntity dart, Player shooter) { }

    /** Called every tick while the dart is in flight. */
    public void tickFlight(com.milelor.fwip.entity.DartEntity dart) { }

    /** Called while the dart is in a block. */
    public void tickInBlock(com.milelor.fwip.entity.DartEntity dart) { }

    /** Whether {@link #tickStuck} should run (default off). */
    public boolean ticksWhileStuck() { return false; }

    /** Called while the dart is stuck in a living host. */
    public void tickStuck(net.minecraft.server.level.ServerLevel level,
                          net.minecraft.world.entity.LivingEntity host, com.milelor.fwip.stuck.StuckDart dart) { }

    /** Whether the dart falls out of its host. */
    public boolean fallsOut(com.milelor.fwip.stuck.StuckDart dart) { return true; }

    /** Whether this stuck dart may be pulled out of its host. */
    public boolean canBePulled(net.minecraft.world.entity.LivingEntity host, com.milelor.fwip.stuck.StuckDart dart) { return true; }

    /** Called when the dart falls out of its host. */
    public void onFallOut(net.minecraft.server.level.ServerLevel level,
                          net.minecraft.world.entity.LivingEntity host, com.milelor.fwip.stuck.StuckDart dart) { }

    /** Called when the host died with the dart still in it. */
    public void onHostDied(net.minecraft.server.level.ServerLevel level,
                           net.minecraft.world.entity.LivingEntity host, com.milelor.fwip.stuck.StuckDart dart) { }

    /** A new position and motion for a dart passing through a block. */
    public record BlockPass(net.minecraft.world.phys.Vec3 pos, net.minecraft.world.phys.Vec3 motion) { }

    /** Lets a dart pass through the block it hit; {@code null} means it does not pass. */
    public @Nullable BlockPass blockPass(com.milelor.fwip.entity.DartEntity dart, net.minecraft.core.BlockPos pos,
                                         net.minecraft.core.Direction face, net.minecraft.world.phys.Vec3 hitLocation) {
        return null;
    }

    /**
     * Called when the dart is pulled out of its host. By default applies {@link #effectivePullRule()}: {@code REDUCE} shortens the
     * effects via {@link #reduceEffects}, {@code CANCEL} clears them via {@link #cancel}; any other rule does nothing here.
     */
    public void onPulled(com.milelor.fwip.pull.PullContext ctx) {
        // SPECIAL and NONE fall through to the default case, so the host's effects are left alone.
        switch (effectivePullRule()) {
            case REDUCE -> reduceEffects(ctx.host(), ctx.reduceFactor());
            case CANCEL -> cancel(ctx.host());
            default -> { }
        }
    }

    /**
     * Shared reduce: each effect's remaining duration × {@code factor}; the dart's own effect additionally has its stacks halved when
     * {@link SystemValues.PullSwitches#HALVE_STACKS} is on. Infinite effects are left alone; an effect is removed when the shortened
     * duration reaches 0. Then {@link #onReduced}.
     */
    protected void reduceEffects(LivingEntity host, double factor) {
        // Copied so that the own effect can be put first without changing pullEffects.
        java.util.List<net.minecraft.core.Holder<MobEffect>> all = new java.util.ArrayList<>(pullEffects);
        net.minecraft.core.Holder<MobEffect> own = effectHolder();
        if (own != null) all.addFirst(own);
        for (net.minecraft.core.Holder<MobEffect> e : all) {
            MobEffectInstance inst = host.getEffect(e);
            // Effects the host no longer has, and infinite ones, are skipped.
            if (inst == null || inst.isInfiniteDuration()) continue;
            // Example: 200 ticks × 0.5 gives 100; 1 tick × 0.4 rounds to 0, and the effect is then
            // removed rather than re-added.
            int remaining = (int) Math.round(inst.getDuration() * factor);
            // Compared by reference against the holder from effectHolder.
            boolean isOwn = e == own;
            // Stacks are amplifier + 1, and halving rounds down with at least one stack kept.
            // Example: amplifier 3 (4 stacks) becomes 1; amplifiers 0 and 1 both become 0.
            int amplifier = isOwn && SystemValues.PullSwitches.HALVE_STACKS.on()
                    ? Math.max(0, (inst.getAmplifier() + 1) / 2 - 1) : inst.getAmplifier();
            // Removing first makes the shorter instance replace the current one instead of being
            // merged into it.
            host.removeEffect(e);
            // The ambient, visible and icon flags carry over; no cause entity is passed.
            if (remaining > 0) host.addEffect(new MobEffectInstance(e, remaining, amplifier, inst.isAmbient(), inst.isVisible(), inst.showIcon()));
        }
        // Runs even when none of the effects were present on the host.
        onReduced(host, factor);
    }

    /** Per-dart extra work after a reduce. Default: nothing beyond the shared effect reduction. */
    protected void onReduced(LivingEntity host, double factor) { }

    /** Shared cancel: removes the dart's effect via {@link #clearEffect}. */
    public void cancel(LivingEntity host) {
        clearEffect(host);
    }

    /**
     * The shared reduce factor for a host — {@link CoreValues.Pulling#REDUCE_FACTOR_VILLAGER} for villagers,
     * {@link CoreValues.Pulling#REDUCE_FACTOR} otherwise.
     */
    public static double reduceFactor(LivingEntity host) {
        // Villagers use their own factor; every other host uses the general one.
        return host instanceof net.minecraft.world.entity.npc.villager.Villager
                ? com.milelor.fwip.config.CoreValues.Pulling.REDUCE_FACTOR_VILLAGER.d()
                : com.milelor.fwip.config.CoreValues.Pulling.REDUCE_FACTOR.d();
    }

    /** Default effect duration of a fresh hit; 0 = no effect. */
    public int defaultDuration() { return 0; }

    /** Apply the dart's effect for {@code ticks} with {@code stacks} (1 → I). Default: standard mob effect. */
    public void applyEffect(LivingEntity target, @Nullable Entity causeEntity, int ticks, int stacks) {
        Holder<MobEffect> fx = effectHolder();
        // Stacks 1 becomes amplifier 0, and stacks of 0 or less are clamped to 0. Nothing happens
        // when no main effect exists.
        if (fx != null) target.addEffect(new MobEffectInstance(fx, ticks, Math.max(0, stacks - 1)), causeEntity);
    }

    /** Remove the dart's effect. */
    public void clearEffect(LivingEntity target) {
        Holder<MobEffect> fx = effectHolder();
        // Does nothing when this dart never registered a main effect.
        if (fx != null) target.removeEffect(fx);
    }

    /** Engine hook: triggers the dart on {@code entity}; {@code false} when nothing happened. */
    public boolean trigger(LivingEntity entity) { return false; }

    /** Engine hook: whether {@link #effectTick} runs at this tick count for the given amplifier. */
    public boolean effectTicksEvery(int effectAge, int amp) { return false; }

    /** Engine hook: per-tick behaviour while the effect is active. {@code amp} = {@link MobEffectInstance#getAmplifier()}. */
    public void effectTick(ServerLevel level, LivingEntity entity, int amp) { }

    /** Engine hook: fires when the effect is added. */
    public void effectAdded(LivingEntity entity, int amp) { }

    /** Engine hook: fires when the effect resumes. */
    public void effectResumed(LivingEntity entity, int amp) { }

    /** Engine hook: fires when the effect ends on the entity. */
    public void effectEnded(ServerLevel level, LivingEntity entity) { }

    /** Engine hook: fires when the entity with the effect takes damage. */
    public void effectHurt(ServerLevel level, LivingEntity entity, int amp, net.minecraft.world.damagesource.DamageSource source, float amount) { }

    /** Translation key base, {@code fwip.dart.<path>}. */
    public final String langBase() { return "fwip.dart." + type.path(); }

    /** Whether this dart's effect ends with a smoke puff, as decided by {@link EffectEndCue}. */
    public boolean endPuff() { return EffectEndCue.uses(type); }
}
