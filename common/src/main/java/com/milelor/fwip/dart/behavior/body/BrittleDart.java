/*
 * Dart hits give the mob a harmful effect plus a saved crack-stage state, and the effect's
 * attribute templates are built by SlimeDart.template from the armorMultiplier value minus one.
 * Two server damage hooks work as a pair. onHurt multiplies a blow that lands while the stage is
 * already full and marks that game tick. onDamaged, in the same tick, resets the stage and plays
 * the shatter, and otherwise raises the stage by one with crack feedback. ensure runs when the
 * effect is added and on every tenth effect tick: it re-arms the end watch, creates missing state
 * and refreshes the visual level, which effect end or clearing removes.
 */
package com.milelor.fwip.dart.behavior.body;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.jspecify.annotations.Nullable;

/**
 * Brittleness: while stuck the mob's armor, armor toughness and knockback
 * resistance are scaled down by {@code armorMultiplier}.
 *
 * Every damage event whose type is not tagged {@code brittle_no_crack}
 * cracks the mob one stage further. Once {@code crackStages} is reached,
 * the next such blow is multiplied and shatters the mob, resetting the
 * stage. Crack/shatter sounds + bone-chip particles make the state
 * readable. The stage is saved with the mob and removed when the effect
 * ends.
 */
public final class BrittleDart extends DartBehavior {

    public static final String VISUAL = "fwip:brittle";
    public static final String STATE_ID = "fwip:brittle";

    public static final Identifier MODIFIER_ID = Fwip.id("brittle_dart");

    public static final TagKey<DamageType> NO_CRACK =
        TagKey.create(Registries.DAMAGE_TYPE, Fwip.id("brittle_no_crack"));

    /**
     * These three attributes are passed, one by one, to SlimeDart.template with the same
     * MODIFIER_ID and amount.
     */
    private static final List<Holder<Attribute>> STRIPPED = List.of(
        Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS, Attributes.KNOCKBACK_RESISTANCE);

    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> BONE_CHIP =
        FwipParticles.simple("bone_chip");

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration;
    private final ConfigValue.Dbl strip;
    private final ConfigValue.Int stages;
    private final ConfigValue.Dbl shatterMultiplier;

    {
        duration          = onMob.ticks("duration", 200);
        // The range is 0 to 1, and installTemplates passes this value minus 1.0, so the default
        // 0.0 becomes -1.0 and 1.0 becomes 0.0.
        strip             = onMob.number("armorMultiplier", 0.0, 0.0, 1.0, ConfigValue.Unit.MULTIPLIER);
        // The stage climbs up to this value, and the blow that lands at the full stage is the
        // shattering one. With the default 3, three counted hits reach stages 1, 2 and 3, and the
        // fourth is multiplied and resets the stage to 0.
        stages            = onMob.integer("crackStages", 3, 1, 16);
        shatterMultiplier = onMob.multiplier("shatterDamageMultiplier", 2.0);
    }

    private final ConfigSpec.Builder fx = cfg.section("feedback");
    private final ConfigValue.Int crackChips;
    private final ConfigValue.Int shatterChips;
    private final ConfigValue.Bool sounds;

    {
        crackChips   = fx.integer("crackChipParticles", 8, 0, 200);
        shatterChips = fx.integer("shatterChipParticles", 40, 0, 400);
        sounds       = fx.bool("crackSounds", true);
    }

    /** Per-mob crack counter. {@code pendingShatter} is the game-tick in which
     *  a blow at the full stage was multiplied; the damage event of that same
     *  tick resolves the shatter. */
    public static final class BrittleState implements DartState {
        /**
         * Only the stage is encoded, and a missing field decodes as 0; pendingShatter is not part
         * of the codec, so a loaded state starts unmarked.
         */
        public static final MapCodec<BrittleState> CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.optionalFieldOf("stage", 0).forGetter(s -> s.stage)
            ).apply(i, BrittleState::new));
        int stage;
        /**
         * Only onHurt sets this mark, and onDamaged compares it with the current game time, so a
         * mark from an earlier tick never triggers a shatter.
         */
        transient long pendingShatter = Long.MIN_VALUE;

        BrittleState(int stage) { this.stage = stage; }
        public int stage() { return stage; }
        @Override public String stateId() { return STATE_ID; }
    }

    public BrittleDart() {
        super(DartTypes.BRITTLE);
        registerEffect(MobEffectCategory.HARMFUL, 0xE6E0C8);
        DartStates.register(STATE_ID, BrittleState.CODEC);
        // Rebuilding the templates at server start makes them use the armorMultiplier value in
        // force at that point.
        FwipServerHooks.onServerStarting(server -> installTemplates());
        FwipServerHooks.onHurt(this::onHurt);
        FwipServerHooks.onDamaged(this::onDamaged);
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) return;
        apply(t, hit.shooter(), hit.duration(duration.i()));
    }

    private void apply(LivingEntity t, @Nullable Entity shooter, int ticks) {
        // State is created only when absent, so hitting an already brittle mob keeps its current
        // stage.
        if (DartDataManager.state(t, STATE_ID, BrittleState.class) == null)
            DartDataManager.putState(t, new BrittleState(0));
        t.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
        ensure(t);
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return BONE_CHIP.get();
    }

    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        // Ticks fire every tenth tick, and effectTick then only runs ensure.
        return tickCount % 10 == 0;
    }
    @Override
    public void effectAdded(LivingEntity e, int amplifier) {
        // When installTemplates reports that a template changed, the newly added effect is passed
        // to SlimeDart.reapply for this mob with the same amplifier.
        if (installTemplates()) SlimeDart.reapply(e, effectHolder(), amplifier);
        ensure(e);
    }
    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) { ensure(e); }
    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        DartDataManager.removeState(e, STATE_ID);
        DartDataManager.clearVisual(e, VISUAL);
    }

    private boolean installTemplates() {
        boolean changed = false;
        for (Holder<Attribute> attribute : STRIPPED) {
            // The |= on booleans does not short-circuit, so every attribute is templated and the
            // method reports true if any one of them changed.
            changed |= SlimeDart.template(effectEntry().get(), attribute, MODIFIER_ID, strip.d() - 1.0);
        }
        return changed;
    }

    private void ensure(LivingEntity e) {
        // Durations outlive server restarts on their own: put the effect-end watch
        // back so the state/visual don't linger on the mob.
        DartDataManager.watchEffect(e, effectHolder(), this::effectEnded);
        BrittleState st = DartDataManager.state(e, STATE_ID, BrittleState.class);
        if (st == null) DartDataManager.putState(e, st = new BrittleState(0));
        // The visual level is the stage plus one, so an uncracked mob still shows level 1 and a
        // full mob shows crackStages + 1.
        DartDataManager.setVisual(e, VISUAL, 1 + st.stage);
    }

    private @Nullable Holder<MobEffect> cachedHolder;

    private boolean brittle(LivingEntity e) {
        Holder<MobEffect> h = cachedHolder;
        // The holder is looked up once and reused, because this check runs on every hurt and
        // damaged event.
        if (h == null) h = cachedHolder = effectHolder();
        return e.hasEffect(h);
    }

    /** @return true when this damage type is allowed to crack a brittle mob. */
    public static boolean cracks(DamageSource source) {
        return !source.is(NO_CRACK);
    }

    /** Shatter bonus: exactly the resolving blow is multiplied. */
    private float onHurt(LivingEntity target, DamageSource source, float amount) {
        // Zero or negative damage, the client side, mobs without the effect and damage types
        // tagged NO_CRACK all pass through unchanged.
        if (amount <= 0.0f || target.level().isClientSide() || !brittle(target) || !cracks(source)) return amount;
        BrittleState st = DartDataManager.state(target, STATE_ID, BrittleState.class);
        // A mob with no state is treated as uncracked, so its blow is not multiplied.
        if (st != null && st.stage >= stages.i()) {
            st.pendingShatter = target.level().getGameTime();
            return (float)(amount * shatterMultiplier.d());
        }
        return amount;
    }

    /** Advance the crack stage; at the max also resolve the shatter. */
    private void onDamaged(LivingEntity target, DamageSource source, float dealt) {
        if (!(target.level() instanceof ServerLevel level) || !brittle(target) || !cracks(source)) return;
        BrittleState st = DartDataManager.state(target, STATE_ID, BrittleState.class);
        if (st == null) return;

        // A shatter needs both this tick's mark and a still-full stage. If the stage is full but
        // nothing was marked this tick, neither branch runs and the stage stays full.
        if (st.pendingShatter == level.getGameTime() && st.stage >= stages.i()) {
            // Clearing the mark and resetting the stage means any later damage in the same tick
            // just starts cracking again from stage 0.
            st.pendingShatter = Long.MIN_VALUE;
            st.stage = 0;
            shatter(level, target);
        } else if (st.stage < stages.i()) {
            st.stage++;
            crack(level, target);
        }
        DartDataManager.setVisual(target, VISUAL, 1 + st.stage);
    }

    private void crack(ServerLevel level, LivingEntity e) {
        // The pitch falls between 0.9 and 1.2.
        if (sounds.on())
            level.playSound(null, e.getX(), e.getY(), e.getZ(), FwipSounds.BRITTLE_CRACK.get(),
                SoundSource.NEUTRAL, 1.0f, 0.9f + FwipRandom.get(level).nextFloat() * 0.3f);
        level.sendParticles(BONE_CHIP.get(), e.getX(), e.getY() + e.getBbHeight() * 0.55, e.getZ(),
            crackChips.i(), e.getBbWidth() * 0.35, e.getBbHeight() * 0.3, e.getBbWidth() * 0.35, 0.08);
    }

    private void shatter(ServerLevel level, LivingEntity e) {
        // The crunch is louder than a crack, with pitch between 0.8 and 1.0.
        if (sounds.on())
            level.playSound(null, e.getX(), e.getY(), e.getZ(), FwipSounds.BRITTLE_CRUNCH.get(),
                SoundSource.NEUTRAL, 1.6f, 0.8f + FwipRandom.get(level).nextFloat() * 0.2f);
        // There are more chips with a wider spread and faster speed than a crack, centred at half
        // the mob's height.
        level.sendParticles(BONE_CHIP.get(), e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
            shatterChips.i(), e.getBbWidth() * 0.45, e.getBbHeight() * 0.35, e.getBbWidth() * 0.45, 0.25);
    }

    /** Crack stage of {@code e} (0 … {@code stages}). */
    public int stage(LivingEntity e) {
        BrittleState st = DartDataManager.state(e, STATE_ID, BrittleState.class);
        return st == null ? 0 : st.stage;
    }

    @Override public int defaultDuration() { return duration.i(); }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stackCount) {
        apply(target, shooter, ticks);
        BrittleState st = DartDataManager.state(target, STATE_ID, BrittleState.class);
        if (st != null && stackCount > 1) {
            // The stack count maps to stage stackCount - 1, capped at crackStages: 3 stacks give
            // stage 2, and 10 stacks with crackStages 3 give stage 3. One stack keeps whatever
            // stage apply left.
            st.stage = Math.min(stages.i(), stackCount - 1);
            DartDataManager.setVisual(target, VISUAL, 1 + st.stage);
        }
    }

    @Override
    public void clearEffect(LivingEntity target) {
        // The base clearing runs first, and then the stage and visual are dropped so a later shot
        // starts from stage 0.
        super.clearEffect(target);
        DartDataManager.removeState(target, STATE_ID);
        DartDataManager.clearVisual(target, VISUAL);
    }
}
