package com.milelor.fwip.dart.behavior.elemental;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.effect.ResumableEffect;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.registry.TintParticle;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FrostedIceBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Frost dart — frost stacks with Slowness, ice encasement, and water freezing.
 *
 * <p><b>On a living entity</b> a Frost dart adds a stacking effect whose level is the stack count;
 * Slowness is kept at the same level. At {@code maxStacks} the target is
 * {@link EncasedEffect encased}: held frozen inside an ice shell that soaks {@code shellHealth}
 * before breaking with a {@linkplain FwipDamageTypes#SHATTER shatter blow}. While the shell holds,
 * damage to the target goes to the shell instead (through the {@link FwipServerHooks#onHurt}
 * redirect). Fire or lava melts the shell instead.
 *
 * <p><b>On a block</b> surface water is frozen into a patch of {@link Blocks#FROSTED_ICE frosted ice}
 * recorded in the {@link WorldChangeLedger ledger}; other hits lay a {@link Blocks#SNOW snow layer}.
 * A dart in flight also freezes the first water surface it passes through.
 *
 * <p>Entities in {@code #minecraft:freeze_immune_entity_types} never take Frost.
 */
public final class FrostDart extends DartBehavior {

    // ──────────────────────────────────────────────────────────────── visuals

    /** Visual key for frost stacks and encasement. */
    public static final String VISUAL = "fwip:frost";
    /** State id of the shell health stored on the encased entity. */
    public static final String SHELL_STATE = "fwip:frost_shell";
    /** Ledger owner for Frost's ice patches. */
    public static final String ICE_OWNER = "fwip:frost_ice";
    /** Mob-control hold key while encased. */
    private static final String HOLD = "fwip:frost_encased";
    /** Entity tag marking a dart that already froze water during its flight. */
    private static final String TAG_FROZE = "fwip.frost_froze";

    /** The ice encasement entity — one per encased target, discarded on release. */
    public static final RegistryEntry<EntityType<?>, EntityType<FrostShell>> SHELL =
            Reg.keyed(Registries.ENTITY_TYPE, "ice_shell",
                    key -> EntityType.Builder.of(FrostShell::new, MobCategory.MISC)
                            .noLootTable().noSummon()
                            .sized(1f, 1f).clientTrackingRange(8).updateInterval(1).build(key));

    /** Frost sparkle particle. */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SPARKLE =
            FwipParticles.simple("frost_sparkle");

    // ──────────────────────────────────────────────────────────── the config

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int stackTicks = onMob.ticks("stackDuration", 200);
    private final ConfigValue.Int maxStacks = onMob.integer("maxStacks", 5, 2, 32);

    private final ConfigSpec.Builder ice = cfg.section("encased");
    private final ConfigValue.Bool encases = ice.bool("encasesAtMaxStacks", true);
    private final ConfigValue.Int encaseTicks = ice.ticks("encaseDuration", 100);
    private final ConfigValue.Int encasePlayerTicks = ice.ticks("encasePlayerDuration", 50);
    private final ConfigValue.Dbl shellHealth = ice.health("shellHealth", 6.0);
    private final ConfigValue.Dbl shatterDamage = ice.health("shatterDamage", 4.0);
    private final ConfigValue.Bool fireMelts = ice.bool("fireMeltsIt", true);

    private final ConfigSpec.Builder onBlock = cfg.section("on_block");
    private final ConfigValue.Bool freezesWater = onBlock.bool("freezesWater", true);
    private final ConfigValue.Int patchRadius = onBlock.integer("waterPatchRadius", 1, 0, 8);
    private final ConfigValue.Int iceLedgerTicks = onBlock.ticks("frostedIceLedgerTicks", 2400);
    private final ConfigValue.Bool snowLayers = onBlock.bool("snowLayerOnBlocks", true);

    private final ConfigValue.Bool freezeSounds = cfg.section("feedback").bool("freezeSounds", true);

    // ──────────────────────────────────────────────────────────── the effects

    private final RegistryEntry<MobEffect, EncasedEffect> encased;

    // ──────────────────────────────────────────────────────── per-tick state

    /**
     * Shell-health state stored on the encased target. Public and registered:
     * {@link DartDataManager} (de)serializes state through {@link DartStates} by id.
     */
    public static final class ShellState implements DartState {

        public static final MapCodec<ShellState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                        Codec.FLOAT.fieldOf("health").forGetter(s -> s.health),
                        Codec.FLOAT.optionalFieldOf("max", 6f).forGetter(s -> s.max),
                        UUIDUtil.CODEC.optionalFieldOf("by").forGetter(s -> Optional.ofNullable(s.by)))
                .apply(i, (h, m, by) -> new ShellState(h, m, by.orElse(null))));

        /**
         * Health is mutable: damageShell lowers it in place on the stored state.
         */
        public float health;
        public final float max;

        @Nullable
        final UUID by;

        ShellState(float health, float max, @Nullable UUID by) {
            this.health = health;
            this.max = max;
            this.by = by;
        }

        @Override
        public String stateId() {
            return SHELL_STATE;
        }
    }

    public FrostDart() {
        super(DartTypes.FROST);
        registerEffect(MobEffectCategory.HARMFUL, 0xA0D8FF);
        encased = registerExtraEffect("frost_dart_encased", () -> new EncasedEffect(this));
        // The codec is registered under SHELL_STATE so stored shell states can be read back by id.
        DartStates.register(SHELL_STATE, ShellState.CODEC);
        // damage to an encased target goes to its shell; deferred work runs at level-tick end
        FwipServerHooks.onHurt(this::redirectToShell);
        FwipServerHooks.onLevelTick(this::levelTick);
    }

    private @Nullable Holder<MobEffect> cachedStacks;

    Holder<MobEffect> stacksHolder() {
        // The holders are looked up once and cached.
        return cachedStacks != null ? cachedStacks : (cachedStacks = effectHolder());
    }

    private @Nullable Holder<MobEffect> cachedEncased;

    public Holder<MobEffect> encasedHolder() {
        return cachedEncased != null ? cachedEncased : (cachedEncased = encased.holder());
    }

    // ──────────────────────────────────────────────────────── living entities

    @Override
    public void onHitEntity(DartHit hit) {
        var t = hit.target();
        var level = hit.level();
        // immune targets only get a snowflake puff
        if (isImmune(t)) {
            level.sendParticles(ParticleTypes.SNOWFLAKE, hit.pos().x, hit.pos().y, hit.pos().z,
                    8, 0.15, 0.15, 0.15, 0.02);
            return;
        }
        // encased targets shrug off further frost
        if (isEncased(t)) {
            return;
        }
        int stacks = stacks(t) + 1;
        // With maxStacks 5, the fifth hit encases instead of adding a stack. With encasing off,
        // the count stays at 4 (maxStacks - 1), so a target never reaches maxStacks here.
        if (stacks >= maxStacks.i()) {
            if (encases.on()) {
                encase(t, hit.shooter(), encaseTicksFor(t));
                return;
            }
            // non-encasing tuning: stacks cap at maxStacks - 1
            stacks = maxStacks.i() - 1;
        }
        setStacks(t, stacks, hit.duration(stackTicks.i()));
        if (freezeSounds.on()) {
            // Example: 1 stack plays at volume 0.7 and pitch 1.22; 4 stacks play at 1.0 and 0.98.
            level.playSound(null, t.getX(), t.getY(), t.getZ(), FwipSounds.FROST_FREEZE.get(),
                    SoundSource.NEUTRAL, 0.6f + 0.1f * stacks, 1.3f - 0.08f * stacks);
        }
        // The particle count grows with stacks: 9 at 1 stack, 18 at 4.
        level.sendParticles(SPARKLE.get(), t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ(),
                6 + 3 * stacks, t.getBbWidth() * 0.4, t.getBbHeight() * 0.35, t.getBbWidth() * 0.4, 0.01);
    }

    /** Whether frost can never stick to this target (the freeze-immune entity-type tag). */
    public static boolean isImmune(LivingEntity e) {
        return e.is(EntityTypeTags.FREEZE_IMMUNE_ENTITY_TYPES);
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return ParticleTypes.SNOWFLAKE;
    }

    /** Encase length — scaled for mobs, flat for players. */
    int encaseTicksFor(LivingEntity t) {
        // Players get a flat duration of at least 1 tick; mobs get the configured duration scaled
        // by DartHit.scaledDuration.
        return t instanceof Player ? Math.max(1, encasePlayerTicks.i())
                : DartHit.scaledDuration(t, encaseTicks.i());
    }

    /** The target's current frost stack count (0 when clean). */
    public int stacks(LivingEntity e) {
        var inst = e.getEffect(stacksHolder());
        // The amplifier is one below the stack count: amplifier 0 is 1 stack, amplifier 4 is 5
        // stacks.
        return inst == null ? 0 : inst.getAmplifier() + 1;
    }

    /** Sets the frost stack level — the effect level is the stack count, the Slowness level rides
     * along, the visual follows. */
    void setStacks(LivingEntity e, int n, int ticks) {
        var old = e.getEffect(stacksHolder());
        int oldAmp = old == null ? -1 : old.getAmplifier();
        e.removeEffect(stacksHolder());
        e.addEffect(new MobEffectInstance(stacksHolder(), ticks, n - 1, false, true, true));

        // maintain the slowness depth: only when it would deepen, or when it is ours to refresh (a
        // stronger Slowness from another source is not overwritten)
        var slow = e.getEffect(MobEffects.SLOWNESS);
        // Slowness is rewritten when none is present, when ours would be at least as deep, or when
        // its level equals our old level (treated as ours). Example: the old stacks were 3
        // (amplifier 2) and the new count is 2 (amplifier 1), with Slowness at amplifier 2; it
        // matches oldAmp, so it drops to 1. A foreign Slowness at amplifier 3 would be left alone.
        if (slow == null || slow.getAmplifier() <= n - 1 || slow.getAmplifier() == oldAmp) {
            e.removeEffect(MobEffects.SLOWNESS);
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, n - 1, false, true, true));
        }
        // Visual levels 1..4 are frost stacks; level 5 is reserved for encasement (startEncase).
        DartDataManager.setVisual(e, VISUAL, Math.min(4, n));
    }

    /** Strips frost: effect, matching Slowness, and the visual (unless encased). */
    void clearStacks(LivingEntity e) {
        var mine = e.getEffect(stacksHolder());
        if (mine != null) {
            e.removeEffect(stacksHolder());
            var slow = e.getEffect(MobEffects.SLOWNESS);
            if (slow != null && slow.getAmplifier() == mine.getAmplifier()) {
                e.removeEffect(MobEffects.SLOWNESS);
            }
        }
        // While encased, the visual stays at level 5.
        if (!isEncased(e)) {
            DartDataManager.clearVisual(e, VISUAL);
        }
    }

    // ──────────────────────────────────────────────────────────── the effect

    @Override
    public void effectAdded(LivingEntity entity, int amplifier) {
        if (!isEncased(entity)) {
            DartDataManager.setVisual(entity, VISUAL, Math.min(4, amplifier + 1));
        }
    }

    @Override
    public void effectResumed(LivingEntity entity, int amplifier) {
        effectAdded(entity, amplifier);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity entity) {
        if (!isEncased(entity)) {
            DartDataManager.clearVisual(entity, VISUAL);
            // drop a Slowness that is about to run out along with the stacks
            var slow = entity.getEffect(MobEffects.SLOWNESS);
            // Our Slowness is given the same duration as the stacks. A Slowness at 2 ticks or less
            // when the stacks end is treated as ours and removed with them.
            if (slow != null && slow.getDuration() <= 2) {
                entity.removeEffect(MobEffects.SLOWNESS);
            }
        }
    }

    // ────────────────────────────────────────────────────────── encasement

    public boolean isEncased(LivingEntity e) {
        return e.hasEffect(encasedHolder());
    }

    /** Encases {@code t}: clears the stacks, stores a full-health shell and applies the encased effect. */
    void encase(LivingEntity t, @Nullable Entity by, int ticks) {
        if (!(t.level() instanceof ServerLevel level)) {
            return;
        }
        // Stacks are stripped first, while the shell state and effect are set up after.
        // clearStacks keeps the visual only if the target is encased.
        clearStacks(t);
        float hp = (float) shellHealth.d();
        // The full-health state is stored before the effect is added, so startEncase finds it and
        // does not make a second one.
        DartDataManager.putState(t, new ShellState(hp, hp, by == null ? null : by.getUUID()));
        // Removing before adding makes this a fresh add, so onEffectAdded runs again and re-arms
        // the encasement.
        t.removeEffect(encasedHolder());
        t.addEffect(new MobEffectInstance(encasedHolder(), Math.max(1, ticks), 0, false, true, true), by);
        level.playSound(null, t.getX(), t.getY(), t.getZ(), FwipSounds.FROST_FREEZE.get(),
                SoundSource.NEUTRAL, 1.2f, 0.6f);
        level.playSound(null, t.getX(), t.getY(), t.getZ(), SoundEvents.GLASS_PLACE,
                SoundSource.NEUTRAL, 1.0f, 0.8f);
        level.sendParticles(SPARKLE.get(), t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ(),
                30, t.getBbWidth() * 0.55, t.getBbHeight() * 0.5, t.getBbWidth() * 0.55, 0.02);
        level.sendParticles(ParticleTypes.SNOWFLAKE, t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ(),
                20, t.getBbWidth() * 0.5, t.getBbHeight() * 0.5, t.getBbWidth() * 0.5, 0.03);
    }

    /**
     * Starts the encasement: freezes the mob, sets the visual, makes sure a shell state exists and
     * spawns the shell entity if none is bound yet. Idempotent, so it also serves when the effect
     * resumes.
     */
    void startEncase(LivingEntity e) {
        if (!(e.level() instanceof ServerLevel level)) {
            return;
        }
        MobControl.hold(e, HOLD, MobControl.Hold.FROZEN);
        DartDataManager.setVisual(e, VISUAL, 5);
        var st = shellState(e);
        // A state restored with the host is kept, with its remaining health. A new full-health
        // state is made only when none exists.
        if (st == null) {
            float hp = (float) shellHealth.d();
            DartDataManager.putState(e, st = new ShellState(hp, hp, null));
        }
        // This prevents a second shell entity when the encasement resumes while its shell is still
        // in the level.
        if (shellOf(level, e) == null) {
            var shell = SHELL.get().create(level, EntitySpawnReason.EVENT);
            if (shell != null) {
                // the shell shows the remaining health fraction
                shell.bind(e, st.health / Math.max(0.01f, st.max));
                level.addFreshEntity(shell);
            }
        }
    }

    /** Ends the encasement: {@code how} 0 = thaw, 1 = shattered, 2 = melted by fire. Releases the
     * hold, clears visual and state, discards the shell and plays the matching feedback. */
    void endEncase(ServerLevel level, LivingEntity e, int how) {
        // endEncase can be reached several times, from the effect watcher, a melt and a shatter.
        // Once state, effect and hold are all gone, it does nothing.
        if (shellState(e) == null && !e.hasEffect(encasedHolder())
                && !MobControl.isHeld(e, HOLD)) {
            return; // already ended
        }
        MobControl.release(e, HOLD);
        DartDataManager.clearVisual(e, VISUAL);
        DartDataManager.removeState(e, SHELL_STATE);
        var shell = shellOf(level, e);
        if (shell != null) {
            shell.discard();
        }
        // When called from the effect watcher, the effect is already gone.
        if (e.hasEffect(encasedHolder())) {
            e.removeEffect(encasedHolder());
        }
        Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);
        double w = e.getBbWidth() * 0.5;
        double h = e.getBbHeight() * 0.5;
        var ice = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ICE.defaultBlockState());
        switch (how) {
            case 1 -> {
                level.playSound(null, c.x, c.y, c.z, FwipSounds.FROST_SHATTER.get(),
                        SoundSource.NEUTRAL, 1.2f, 0.9f + level.getRandom().nextFloat() * 0.2f);
                level.sendParticles(ice, c.x, c.y, c.z, 60, w + 0.2, h + 0.1, w + 0.2, 0.25);
                level.sendParticles(SPARKLE.get(), c.x, c.y, c.z, 24, w + 0.3, h, w + 0.3, 0.08);
            }
            case 2 -> {
                level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXTINGUISH_FIRE,
                        SoundSource.NEUTRAL, 0.9f, 1.2f);
                level.sendParticles(ParticleTypes.CLOUD, c.x, c.y, c.z, 20, w, h, w, 0.03);
                level.sendParticles(ParticleTypes.FALLING_WATER, c.x, c.y, c.z, 30, w + 0.1, h, w + 0.1, 0);
            }
            default -> {
                level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_BREAK,
                        SoundSource.NEUTRAL, 0.7f, 1.3f);
                level.sendParticles(ice, c.x, c.y, c.z, 30, w + 0.1, h, w + 0.1, 0.1);
            }
        }
    }

    /** The host's shell-health state. */
    public @Nullable ShellState shellState(LivingEntity e) {
        return DartDataManager.state(e, SHELL_STATE, ShellState.class);
    }

    /** The live shell bound to {@code host}, found near its bounding box. */
    static @Nullable FrostShell shellOf(ServerLevel level, LivingEntity host) {
        // The shell is matched by the host's runtime entity id, within one block around the host's
        // bounding box.
        for (var s : level.getEntitiesOfClass(FrostShell.class, host.getBoundingBox().inflate(1.0))) {
            if (s.hostId() == host.getId()) {
                return s;
            }
        }
        return null;
    }

    /** Per-tick while encased: lava or fire melts the shell when {@code fireMeltsIt} is on. */
    void encasedTick(ServerLevel level, LivingEntity e) {
        // Lava or burning melts the shell, and the fire is put out so the host is not left
        // burning.
        if ((e.isInLava() || e.isOnFire()) && fireMelts.on()) {
            e.clearFire();
            endEncase(level, e, 2);
        }
    }

    /** Damage hook: an encased target's damage goes to its shell and is cancelled (-1). */
    private float redirectToShell(LivingEntity target, DamageSource source, float amount) {
        // Returning the amount unchanged lets normal damage through; -1 marks the damage as
        // cancelled. Only the server side is redirected.
        if (amount <= 0 || target.level().isClientSide() || !isEncased(target)) {
            return amount;
        }
        // invulnerability-bypassing damage and the shatter blow itself hurt the host directly
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || source.is(FwipDamageTypes.SHATTER)) {
            return amount;
        }
        var level = (ServerLevel) target.level();
        if (source.is(DamageTypeTags.IS_FIRE) && fireMelts.on()) {
            // The melt is queued to run at level-tick end rather than inside the damage hook. The
            // damage itself is still cancelled.
            pending.add(() -> endEncase(level, target, 2));
            return -1.0f;
        }
        damageShell(target, source, amount);
        return -1.0f;
    }

    /**
     * Applies damage to the host's shell. Fire melts it (deferred), damage that empties it
     * shatters it (deferred), anything else lowers its health and plays hit feedback.
     */
    void damageShell(LivingEntity host, DamageSource source, float amount) {
        if (!(host.level() instanceof ServerLevel level) || !isEncased(host)) {
            return;
        }
        var st = shellState(host);
        if (st == null) {
            return;
        }
        if (source.is(DamageTypeTags.IS_FIRE) && fireMelts.on()) {
            pending.add(() -> endEncase(level, host, 2));
            return;
        }
        // Example: a 6-health shell hit for 4 keeps 2, shown as 2/6 ≈ 0.33 integrity. A further
        // hit for 3 takes it to -1 and queues a shatter.
        st.health -= amount;
        Vec3 c = host.position().add(0, host.getBbHeight() * 0.5, 0);
        if (st.health <= 0) {
            var attacker = source.getEntity();
            // More hits in the same tick can queue more shatters; shatter returns early once the
            // host is no longer encased, so only the first lands.
            pending.add(() -> shatter(level, host, attacker));
            return;
        }
        // update the shell entity's integrity display
        var shell = shellOf(level, host);
        if (shell != null) {
            shell.setIntegrity(st.health / Math.max(0.01f, st.max));
        }
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_HIT, SoundSource.NEUTRAL, 1.0f,
                0.8f + level.getRandom().nextFloat() * 0.3f);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ICE.defaultBlockState()),
                c.x, c.y, c.z, 10, host.getBbWidth() * 0.5, host.getBbHeight() * 0.4, host.getBbWidth() * 0.5, 0.1);
    }

    /** Shatter: end the encasement, then deliver the shatter blow with the damage cooldown cleared.
     * Without a {@code breaker} the entity that caused the encasement is blamed, if found. */
    void shatter(ServerLevel level, LivingEntity host, @Nullable Entity breaker) {
        if (!isEncased(host)) {
            return;
        }
        var st = shellState(host);
        // A breaker given here takes precedence. Otherwise the entity stored in the shell state is
        // looked up, and the blow has no cause if it is no longer in the level.
        var cause = breaker != null ? breaker
                : (st != null && st.by != null ? level.getEntity(st.by) : null);
        // The encasement must end before the blow, or the blow would be redirected into the shell.
        endEncase(level, host, 1);
        // Clearing the cooldown keeps the shatter blow from being absorbed by the host's hurt
        // cooldown.
        host.damageCooldownTime = 0;
        host.hurtServer(level, FwipDamageTypes.source(level, FwipDamageTypes.SHATTER, cause, cause),
                (float) shatterDamage.d());
    }

    // ────────────────────────────────────────────────────- reconciliation

    // Work queued during damage processing, run at level-tick end.
    private final List<Runnable> pending = new ArrayList<>();

    private void levelTick(ServerLevel level) {
        if (!pending.isEmpty()) {
            // Copying and clearing before running means work queued by these tasks lands in the
            // fresh list and runs on a later tick, not during this loop. For example, the shatter
            // blow re-enters the damage hook.
            var run = new ArrayList<>(pending);
            pending.clear();
            for (var r : run) {
                r.run();
            }
        }
        // once a second: melted patches leave the ledger
        if (level.getGameTime() % 20 == 0) {
            forgetMeltedIce(level);
        }
    }

    // ─────────────────────────────────────────────────────── flight and blocks

    @Override
    public boolean canBePulled(LivingEntity host, StuckDart dart) {
        // A dart stuck in an encased host cannot be pulled out.
        return !isEncased(host);
    }

    /**
     * Halves the stacks (rounded down) and scales the remaining duration by {@code factor};
     * nothing is re-applied when either drops to zero.
     */
    @Override
    protected void reduceEffects(LivingEntity host, double factor) {
        var inst = host.getEffect(stacksHolder());
        if (inst == null) {
            return;
        }
        // Example: 5 stacks give 3 (amplifier 4 + 1 = 5, halved to 2.5, rounded down). 1 stack
        // gives 0, so nothing is re-applied. With factor 0.5, 200 remaining ticks become 100.
        int stacks = (inst.getAmplifier() + 1) / 2;
        int remaining = (int) Math.round(inst.getDuration() * factor);
        // Clearing first also drops our matching Slowness, so the lower level replaces it instead
        // of the old depth remaining.
        clearStacks(host);
        if (stacks > 0 && remaining > 0) {
            setStacks(host, stacks, remaining);
        }
    }

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        var level = hit.level();
        if (isWaterSurface(level, hit.pos())) {
            freezePatch(level, hit.pos(), hit.shooter());
            // A water hit freezes a patch, and no snow is laid.
            return BlockOutcome.STICK;
        }
        if (snowLayers.on()) {
            snowOn(level, hit.pos(), hit.shooter());
        }
        return BlockOutcome.STICK;
    }

    /**
     * In flight: the first water surface crossed during a tick is frozen, once per dart. If the
     * hit spot became frosted ice, the dart is placed just past the hit point and nearly stopped.
     */
    @Override
    public void tickFlight(DartEntity dart) {
        if (!(dart.level() instanceof ServerLevel level)) {
            return;
        }
        if (dart.entityTags().contains(TAG_FROZE) || !freezesWater.on()) {
            return;
        }
        Vec3 from = new Vec3(dart.xo, dart.yo, dart.zo);
        Vec3 to = dart.position();
        // This is a squared distance: 1e-6 corresponds to moving 0.001 blocks in a tick.
        if (from.distanceToSqr(to) < 1.0e-6) {
            return; // not moving, nothing to sweep
        }
        // SOURCE_ONLY makes source water blocks count as hits along the swept segment from last
        // tick's position to this one.
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.SOURCE_ONLY, dart));
        if (hit.getType() != HitResult.Type.BLOCK || !isWaterSurface(level, hit.getBlockPos())) {
            return;
        }
        // The tag is set before freezing, so a dart freezes at most once, even if protection or
        // the surroundings let no ice be placed.
        dart.addTag(TAG_FROZE);
        freezePatch(level, hit.getBlockPos(), dart.getOwner());
        if (level.getBlockState(hit.getBlockPos()).is(Blocks.FROSTED_ICE)) {
            // The dart is set 0.08 blocks past the hit point along its path and slowed to 0.01
            // blocks per tick, so it ends up in the new ice.
            Vec3 dir = to.subtract(from).normalize();
            Vec3 at = hit.getLocation().add(dir.scale(0.08));
            dart.setPos(at.x, at.y, at.z);
            dart.setDeltaMovement(dir.scale(0.01));
        }
    }

    static boolean isWaterSurface(ServerLevel level, BlockPos pos) {
        FluidState f = level.getFluidState(pos);
        // Only a source water block counts, with air directly above it. Flowing water, waterlogged
        // blocks and covered water are skipped.
        return f.is(Fluids.WATER) && f.isSource()
                && level.getBlockState(pos).is(Blocks.WATER) // no waterlogged blocks
                && level.getBlockState(pos.above()).isAir(); // surface water only
    }

    /** Freezes the patch of surface water around {@code center} into ledgered frosted ice. */
    void freezePatch(ServerLevel level, BlockPos center, @Nullable Entity shooter) {
        int r = patchRadius.i();
        // Age 0 is the youngest frosted-ice age.
        BlockState ice = Blocks.FROSTED_ICE.defaultBlockState().setValue(FrostedIceBlock.AGE, 0);
        int placed = 0;
        // The patch is a square on the hit block's layer: radius 1 gives up to 9 blocks, and
        // radius 0 only the centre.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                BlockPos p = center.offset(dx, 0, dz);
                if (isWaterSurface(level, p) && Protection.canPlace(level, p, ice, shooter, Direction.UP)) {
                    // The default 2400 ticks is two minutes at 20 ticks per second.
                    WorldChangeLedger.place(level, p, ice, ICE_OWNER, iceLedgerTicks.i(), null, 3);
                    placed++;
                }
            }
        }
        // No sound or particles are played when nothing froze.
        if (placed == 0) {
            return;
        }
        Vec3 c = Vec3.atCenterOf(center).add(0, 0.5, 0);
        level.playSound(null, c.x, c.y, c.z, FwipSounds.FROST_FREEZE.get(),
                SoundSource.BLOCKS, 1.0f, 1.0f);
        level.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y + 0.1, c.z, 20, r + 0.4, 0.05, r + 0.4, 0.02);
        level.sendParticles(SPARKLE.get(), c.x, c.y + 0.1, c.z, 12, r + 0.3, 0.05, r + 0.3, 0);
    }

    /** Lays a snow layer on {@code hitPos} (if it is snow) or above it. */
    void snowOn(ServerLevel level, BlockPos hitPos, @Nullable Entity shooter) {
        BlockState hitState = level.getBlockState(hitPos);
        BlockPos at;
        BlockState now;
        // Hitting a snow layer thickens that layer; any other block gets snow on the block above
        // it.
        if (hitState.is(Blocks.SNOW)) {
            at = hitPos;
            now = hitState;
        } else {
            at = hitPos.above();
            now = level.getBlockState(at);
        }
        BlockState snow;
        if (now.is(Blocks.SNOW)) {
            int layers = now.getValue(SnowLayerBlock.LAYERS);
            // Eight layers is a full snow block.
            if (layers >= 8) {
                return; // already full
            }
            snow = now.setValue(SnowLayerBlock.LAYERS, layers + 1);
        } else if (now.isAir()) {
            snow = Blocks.SNOW.defaultBlockState();
            // Snow is not placed where it could not stay, such as on surfaces that cannot hold it.
            if (!snow.canSurvive(level, at)) {
                return;
            }
        } else {
            return;
        }
        if (!Protection.canPlace(level, at, snow, shooter, Direction.UP)) {
            return;
        }
        // plain set, not ledgered
        level.setBlock(at, snow, Block.UPDATE_ALL);
        Vec3 c = Vec3.atBottomCenterOf(at);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.SNOW_PLACE, SoundSource.BLOCKS, 1.0f, 0.9f);
        level.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y + 0.2, c.z, 10, 0.3, 0.1, 0.3, 0.02);
    }

    /** Drops ledger entries for loaded ice patches that are no longer frosted ice (collected first,
     * since forget() changes the ledger). */
    private static void forgetMeltedIce(ServerLevel level) {
        List<BlockPos> gone = null;
        for (var e : WorldChangeLedger.entries(level)) {
            // Positions in unloaded chunks are skipped, so their entries are kept until they can
            // be checked.
            if (ICE_OWNER.equals(e.owner())
                    && level.isLoaded(e.pos())
                    && !level.getBlockState(e.pos()).is(Blocks.FROSTED_ICE)) {
                if (gone == null) {
                    gone = new ArrayList<>();
                }
                gone.add(e.pos());
            }
        }
        if (gone != null) {
            for (var p : gone) {
                WorldChangeLedger.forget(level, p);
            }
        }
    }

    // ─────────────────────────────────────────────────- direct application

    @Override
    public int defaultDuration() {
        return stackTicks.i();
    }

    /** At {@code maxStacks} or more the host is encased; below it the stack count is set. */
    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // Direct application at maxStacks encases even without the encasesAtMaxStacks setting
        // being checked.
        if (stacks >= maxStacks.i()) {
            encase(target, shooter, ticks);
            return;
        }
        if (isEncased(target)) {
            return; // already encased
        }
        // The floors keep a stack count of 0 from becoming amplifier -1, and a duration of 0 from
        // being used.
        setStacks(target, Math.max(1, stacks), Math.max(1, ticks));
    }

    @Override
    public void clearEffect(LivingEntity target) {
        clearStacks(target);
        if (isEncased(target) && target.level() instanceof ServerLevel level) {
            // Clearing also thaws an encased target, with the plain thaw feedback.
            endEncase(level, target, 0);
        }
    }

    // ──────────────────────────────────────────------- the encased state

    /**
     * The encasement effect: starts the encasement when added or resumed, ends it when the effect
     * goes away, and checks for melting every tick. The shell health lives in the
     * {@link ShellState} on the host; damage is redirected in {@link #redirectToShell}.
     */
    public static final class EncasedEffect extends MobEffect implements ResumableEffect {

        private final FrostDart frost;

        EncasedEffect(FrostDart frost) {
            super(MobEffectCategory.HARMFUL, 0xC8ECFF);
            this.frost = frost;
        }

        @Override
        public ParticleOptions createParticleOptions(MobEffectInstance instance) {
            return TintParticle.effect(this, instance);
        }

        private Holder<MobEffect> self() {
            return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(this);
        }

        @Override
        public void onEffectAdded(LivingEntity e, int amplifier) {
            super.onEffectAdded(e, amplifier);
            // Encasement is armed only on the server.
            if (!e.level().isClientSide()) {
                arm(e);
            }
        }

        @Override
        public void resume(LivingEntity e, int amplifier) {
            // On resume, the same arming runs as on a fresh add.
            arm(e);
        }

        private void arm(LivingEntity e) {
            frost.startEncase(e);
            // end the encasement once the effect is gone
            DartDataManager.watchEffect(e, self(), (level, ent) -> frost.endEncase(level, ent, 0));
        }

        // ticks every tick
        public boolean shouldApplyEffectTickThisTick(int tickCount, int amplifier) {
            // This returns true for every tick, so the melt check in encasedTick runs every tick.
            return true;
        }

        public boolean applyEffectTick(ServerLevel level, LivingEntity e, int amplifier) {
            frost.encasedTick(level, e);
            // Returning true keeps the effect active.
            return true;
        }
    }
}
