/*
 * Turns a dart hit, or an effect applied by other code, into this dart's status effect plus a
 * StageEntity on the target, and holds the configuration sections that tune the stage, the show,
 * the tomatoes, the upgrades and the curtain call. Entity hits and applyEffect both go through
 * start, which adds the effect and then reuses or replaces the target's stage. The effect
 * callbacks recreate a missing stage while the effect lasts, and effectEnded hands the ending to
 * the stage. The constructor publishes the object through a static field that get() returns.
 */
package com.milelor.fwip.dart.behavior.absurd.stagefright;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.util.FwipRandom;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Stage Fright dart: a hit mob goes through a setting phase and then a show phase, tracked by a
 * {@link StageEntity}. Players and control-immune mobs are not affected.
 */
public final class StageFrightDart extends DartBehavior {
    /**
     * Null until a StageFrightDart is constructed; each construction overwrites it, so get()
     * returns the most recent one.
     */
    @Nullable
    private static StageFrightDart instance;
    /**
     * Damage type key for tomato hits; tomatoDamage below builds sources of this type.
     */
    public static final ResourceKey<DamageType> TOMATO_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, Fwip.id("stage_tomato"));

    /**
     * Each value declared below this builder, up to the next section, belongs to the
     * "setting_the_stage" section.
     */
    private final ConfigSpec.Builder stageCfg = cfg.section("setting_the_stage");
    /**
     * Setting phase length; total() adds it to showTicks, so the defaults give 20 + 400 = 420
     * ticks.
     */
    public final ConfigValue.Int settingTicks = stageCfg.ticks("settingTicks", 20);
    /**
     * Also the threshold in resume: a remaining duration at or under this skips the setting phase.
     */
    public final ConfigValue.Int showTicks = stageCfg.ticks("showTicks", 400);
    public final ConfigValue.Int spotlights = stageCfg.integer("spotlights", 3, 1, 8);
    public final ConfigValue.Dbl spotlightDistance = stageCfg.blocks("spotlightDistance", 8.0);
    public final ConfigValue.Int lightLevel = stageCfg.integer("lightLevel", 15, 0, 15);
    public final ConfigValue.Int lightRadius = stageCfg.integer("lightRadius", 2, 0, 4, ConfigValue.Unit.BLOCKS);
    public final ConfigValue.Int audienceMin = stageCfg.integer("audienceMin", 16, 0, 64);
    /**
     * Both audience bounds accept 0 to 64.
     */
    public final ConfigValue.Int audienceMax = stageCfg.integer("audienceMax", 24, 0, 64);
    public final ConfigValue.Dbl audienceRadius = stageCfg.blocks("audienceRadius", 10.0);
    public final ConfigValue.Int audienceRows = stageCfg.integer("audienceRows", 4, 1, 16);
    public final ConfigValue.StrList audienceFallback = stageCfg.list("audienceFallback", List.of(
            "minecraft:villager", "minecraft:zombie", "minecraft:skeleton", "minecraft:creeper",
            "minecraft:cow", "minecraft:pig", "minecraft:sheep", "minecraft:chicken"));
    public final ConfigValue.Dbl recentreRate = stageCfg.number("recentreRate", 0.15, 0.01, 1.0, ConfigValue.Unit.MULTIPLIER);

    /**
     * Values below belong to the "the_show" section.
     */
    private final ConfigSpec.Builder showCfg = cfg.section("the_show");
    public final ConfigValue.Int attackInterval = showCfg.integer("attackInterval", 60, 1, 1200, ConfigValue.Unit.TICKS);
    public final ConfigValue.Int telegraphTicks = showCfg.integer("telegraphTicks", 30, 1, 1200, ConfigValue.Unit.TICKS);
    public final ConfigValue.Dbl chargeLength = showCfg.blocks("chargeLength", 8.0);
    public final ConfigValue.Dbl chargeWidth = showCfg.blocks("chargeWidth", 1.0);
    public final ConfigValue.Dbl chargeSpeed = showCfg.number("chargeSpeed", 0.8, 0.05, 4.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    public final ConfigValue.Dbl chargeSearchRadius = showCfg.blocks("chargeSearchRadius", 16.0);
    public final ConfigValue.Dbl slamRadius = showCfg.blocks("slamRadius", 3.0);
    public final ConfigValue.Dbl slamLeapHeight = showCfg.blocks("slamLeapHeight", 2.0);
    public final ConfigValue.Int slamRiseTicks = showCfg.integer("slamRiseTicks", 6, 1, 100, ConfigValue.Unit.TICKS);
    public final ConfigValue.Int slamHangTicks = showCfg.integer("slamHangTicks", 2, 0, 100, ConfigValue.Unit.TICKS);
    public final ConfigValue.Dbl slamSpeed = showCfg.number("slamSpeed", 1.2, 0.2, 4.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    public final ConfigValue.Int slamDustPuffs = showCfg.integer("slamDustPuffs", 16, 0, 128);
    public final ConfigValue.Int crackFadeTicks = showCfg.ticks("crackFadeTicks", 100);
    public final ConfigValue.Dbl spinInnerRadius = showCfg.blocks("spinInnerRadius", 1.0);
    public final ConfigValue.Dbl spinOuterRadius = showCfg.blocks("spinOuterRadius", 2.5);
    public final ConfigValue.Int spinTicks = showCfg.integer("spinTicks", 10, 1, 200, ConfigValue.Unit.TICKS);
    public final ConfigValue.Dbl spinKnockback = showCfg.number("spinKnockback", 0.4, 0.0, 5.0);
    public final ConfigValue.Dbl zoneBelow = showCfg.blocks("zoneBelow", 1.0);
    public final ConfigValue.Dbl zoneAbove = showCfg.blocks("zoneAbove", 1.0);
    public final ConfigValue.Dbl minDamage = showCfg.health("minDamage", 3.0);
    public final ConfigValue.Int aiPauseTicks = showCfg.integer("aiPauseTicks", 10, 0, 200, ConfigValue.Unit.TICKS);

    /**
     * Values below belong to the "boos_and_tomatoes" section.
     */
    private final ConfigSpec.Builder boosCfg = cfg.section("boos_and_tomatoes");
    public final ConfigValue.Int tomatoesMin = boosCfg.integer("tomatoesMin", 3, 0, 32);
    public final ConfigValue.Int tomatoesMax = boosCfg.integer("tomatoesMax", 6, 0, 32);
    public final ConfigValue.Dbl tomatoDamage = boosCfg.health("tomatoDamage", 1.0);
    public final ConfigValue.Int tomatoSlownessTicks = boosCfg.ticks("tomatoSlownessTicks", 60);
    public final ConfigValue.Int tomatoSlownessLevel = boosCfg.integer("tomatoSlownessLevel", 1, 1, 10);
    public final ConfigValue.Dbl tomatoSpread = boosCfg.blocks("tomatoSpread", 0.7);
    public final ConfigValue.Int tomatoFlightTicks = boosCfg.integer("tomatoFlightTicks", 24, 6, 200, ConfigValue.Unit.TICKS);
    public final ConfigValue.Int tomatoThrowWindow = boosCfg.integer("tomatoThrowWindow", 16, 1, 200, ConfigValue.Unit.TICKS);
    public final ConfigValue.Dbl tomatoHandHeight = boosCfg.blocks("tomatoHandHeight", 1.3);
    public final ConfigValue.Int splatFadeTicks = boosCfg.ticks("splatFadeTicks", 100);

    /**
     * Values below belong to the "cheers_and_upgrades" section.
     */
    private final ConfigSpec.Builder cheersCfg = cfg.section("cheers_and_upgrades");
    public final ConfigValue.Int bouquetPieces = cheersCfg.integer("bouquetPieces", 24, 0, 256);
    public final ConfigValue.Int maxUpgrades = cheersCfg.integer("maxUpgrades", 5, 0, 6);
    public final ConfigValue.Dbl speedBonus = cheersCfg.number("speedBonus", 0.2, 0.0, 10.0, ConfigValue.Unit.PERCENT);
    public final ConfigValue.Dbl armorBonus = cheersCfg.number("armorBonus", 2.0, 0.0, 30.0);
    public final ConfigValue.Dbl sizeBonus = cheersCfg.number("sizeBonus", 0.1, 0.0, 10.0, ConfigValue.Unit.PERCENT);

    /**
     * Values below belong to the "curtain_call" section.
     */
    private final ConfigSpec.Builder curtainCfg = cfg.section("curtain_call");
    public final ConfigValue.Int bowTicks = curtainCfg.integer("bowTicks", 30, 1, 400, ConfigValue.Unit.TICKS);
    public final ConfigValue.Int rowFadeDelay = curtainCfg.integer("rowFadeDelay", 8, 1, 200, ConfigValue.Unit.TICKS);
    public final ConfigValue.Int rowFadeTicks = curtainCfg.integer("rowFadeTicks", 10, 1, 200, ConfigValue.Unit.TICKS);
    public final ConfigValue.Int sinkTicks = curtainCfg.integer("sinkTicks", 20, 1, 400, ConfigValue.Unit.TICKS);
    public final ConfigValue.Int deathGaspTicks = curtainCfg.integer("deathGaspTicks", 30, 0, 400, ConfigValue.Unit.TICKS);
    public final ConfigValue.Bool dropGoldenTomato = curtainCfg.bool("dropGoldenTomato", true);
    public final ConfigValue.Int goldenTomatoNutrition = curtainCfg.integer("goldenTomatoNutrition", 6, 0, 20);
    public final ConfigValue.Dbl goldenTomatoSaturation = curtainCfg.number("goldenTomatoSaturation", 0.6, 0.0, 5.0, ConfigValue.Unit.MULTIPLIER);

    /**
     * Binds the behaviour to its dart type, registers a neutral-category effect and makes this
     * object the one get() returns.
     */
    public StageFrightDart() {
        super(DartTypes.STAGE_FRIGHT);
        registerEffect(MobEffectCategory.NEUTRAL, 0xF5C542);
        instance = this;
    }

    /**
     * Null if no instance has been constructed yet.
     */
    @Nullable public static StageFrightDart get() { return instance; }

    /** Players and control-immune mobs cannot be staged. */
    public static boolean eligible(LivingEntity e) { return !(e instanceof Player) && !DartHit.isControlImmune(e); }

    /** Full duration: setting phase plus show phase, at least one tick. */
    public int total() { return Math.max(1, settingTicks.i() + showTicks.i()); }

    /**
     * Damage source of the tomato type, with the tomato entity passed as the source entity and
     * null as the last argument.
     */
    public static DamageSource tomatoDamage(ServerLevel level, Entity tomato) {
        return FwipDamageTypes.source(level, TOMATO_DAMAGE, tomato, null);
    }

    @Override
    public void onHitEntity(DartHit hit) {
        // Dead targets are ignored; ineligible ones go to controlBlocked instead of being staged.
        LivingEntity t = hit.target();
        if (!t.isAlive()) return;
        if (!eligible(t)) { controlBlocked(hit); return; }
        // A direct hit always gets the full duration and keeps the setting phase (instant is
        // false).
        start(t, hit.shooter(), total(), false);
    }

    /**
     * Applies the effect and makes sure a stage exists. A stage still in phase 0 or 1 with the
     * effect active is kept; otherwise a new one is created.
     */
    public void start(LivingEntity target, @Nullable Entity shooter, int ticks, boolean instant) {
        // Client-side levels do nothing; stages exist only on the server.
        if (!(target.level() instanceof ServerLevel level)) return;
        // Also stops if effectHolder() is null, because the effect cannot be added without it.
        if (!eligible(target) || effectHolder() == null) return;
        StageEntity existing = StageEntity.of(target);
        // Computed before addEffect: afterwards hasEffect would always be true, so the check has
        // to come first to tell whether the earlier effect was still active.
        boolean running = existing != null && existing.phase() <= 1 && target.hasEffect(effectHolder());
        // Adding the effect again resets it to the given duration at amplifier 0.
        target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
        // Looked up again after addEffect, so a stage created while the effect was being added is
        // the one used.
        StageEntity s = StageEntity.of(target);
        // Example: no stage means a new one is created; a stage in phase 2 or later that was not
        // running is replaced; a stage in phase 0 or 1 is kept.
        if (s == null || (!running && s.phase() > 1)) s = StageEntity.create(level, target, shooter, instant, ticks);
        // The shooter is updated on every call, including on a stage that is kept.
        s.setShooter(shooter);
        // Instant starts skip the setting phase even on a kept stage.
        if (instant) s.skipSetting();
    }

    /**
     * Immune targets show note particles.
     */
    @Override protected @Nullable ParticleOptions immuneParticle() { return ParticleTypes.NOTE; }

    /** A block hit plays a bell note at a random pitch and sticks. */
    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        // Pitch is 2^((n - 12) / 12) for n from 0 to 24, so it spans two octaves: n = 0 gives 0.5,
        // n = 12 gives 1.0 and n = 24 gives 2.0.
        Vec3 p = hit.location();
        hit.level().playSound(null, p.x, p.y, p.z, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.NEUTRAL,
                0.6F, (float) Math.pow(2.0, (FwipRandom.get(hit.level()).nextInt(25) - 12) / 12.0));
        // With a count of 0, the offset values act as one particle's parameters; a separate random
        // n / 24 (from 0 to 1) goes in the x slot, where note particles read their colour.
        hit.level().sendParticles(ParticleTypes.NOTE, p.x, p.y + 0.2, p.z, 0,
                FwipRandom.get(hit.level()).nextInt(25) / 24.0, 0, 0, 1);
        return BlockOutcome.STICK;
    }

    /**
     * The effect ticks once every 20 ticks, so a missing stage is rebuilt within about a second.
     */
    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) { return tickCount % 20 == 0; }

    /**
     * The eligibility check comes first, so ineligible carriers never get a stage.
     */
    @Override
    public void effectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        // Recreates a missing stage for an entity that still carries the effect.
        if (eligible(entity) && StageEntity.of(entity) == null) resume(entity);
    }

    @Override
    public void effectAdded(LivingEntity entity, int amplifier) {
        // Returns early off the server, for ineligible mobs, or when a stage in phase 0 or 1
        // already exists, so start's own stage is not replaced.
        StageEntity old = StageEntity.of(entity);
        if (!(entity.level() instanceof ServerLevel level) || !eligible(entity) || (old != null && old.phase() <= 1)) return;
        // Uses the effect's actual remaining duration; if the effect cannot be found, it falls
        // back to total().
        MobEffectInstance inst = entity.getEffect(effectHolder());
        StageEntity.create(level, entity, null, false, inst == null ? total() : inst.getDuration());
    }

    /**
     * Same recovery as effectTick, for an effect that resumes while no stage is attached.
     */
    @Override
    public void effectResumed(LivingEntity entity, int amplifier) {
        if (eligible(entity) && StageEntity.of(entity) == null) resume(entity);
    }

    /**
     * Shared by effectTick and effectResumed; does nothing off the server or when the effect is
     * gone.
     */
    private void resume(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        MobEffectInstance inst = entity.getEffect(effectHolder());
        if (inst == null) return;
        // If the remaining duration fits within the show, the setting phase is skipped.
        StageEntity.create(level, entity, null, inst.getDuration() <= showTicks.i(), inst.getDuration());
    }

    /**
     * Lets the stage run its own ending; with no stage, nothing happens.
     */
    @Override
    public void effectEnded(ServerLevel level, LivingEntity entity) {
        StageEntity s = StageEntity.of(entity);
        if (s != null) s.effectEnded(level);
    }

    /**
     * Returns false, so the effect ends without the end puff.
     */
    @Override public boolean endPuff() { return false; }

    /**
     * The default duration matches a direct hit: setting plus show.
     */
    @Override public int defaultDuration() { return total(); }

    /**
     * Stacks are ignored, and the setting phase is kept.
     */
    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) { start(target, shooter, ticks, false); }
}
