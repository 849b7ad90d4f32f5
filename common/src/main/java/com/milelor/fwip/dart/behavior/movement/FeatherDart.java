/*
 * Implements the feather dart: hitting a living target gives it a harmful effect for a configured
 * duration. While the effect lasts, attribute templates change gravity, knockback resistance and
 * fall damage, and a knockback hook scales incoming knockback. The constructor stores itself in a
 * static field so the static helpers can read the per-instance config. Effect callbacks set and
 * clear a visual key, drop drift feathers while the entity moves, and whoosh and puff feathers
 * when it is hurt. Block hits puff feathers on the struck face and leave the dart stuck.
 */
package com.milelor.fwip.dart.behavior.movement;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipCommon;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class FeatherDart extends DartBehavior {

    /**
     * Modifier ids passed to Movement2Templates, one per attribute the effect changes.
     */
    public static final Identifier GRAVITY_ID = Fwip.id("feather_dart_gravity");
    public static final Identifier KNOCKBACK_RESISTANCE_ID = Fwip.id("feather_dart_knockback_resistance");
    public static final Identifier FALL_ID = Fwip.id("feather_dart_no_fall_damage");
    /** The {@link DartDataManager} visual key set while an entity is feathered. */
    public static final String VISUAL = "fwip:feather";
    /**
     * Effect id carried in the DartFxPayload sent on a feathered knockback.
     */
    public static final Identifier FX_TUMBLE = Fwip.id("feather_tumble");

    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> FEATHER = FwipParticles.simple("drift_feather");

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 200);
    /**
     * Stored as a multiplier; installTemplates hands the template this value minus 1, so the
     * default 0.25 becomes -0.75.
     */
    private final ConfigValue.Dbl gravity = onMob.multiplier("gravityMultiplier", 0.25);
    private final ConfigValue.Dbl knockbackResistance = onMob.multiplier("knockbackResistanceMultiplier", 0.0);
    /**
     * Scales knockback strength for feathered non-players; players use playerKnockback instead.
     */
    private final ConfigValue.Dbl knockback = onMob.multiplier("knockbackMultiplier", 4.0);
    private final ConfigValue.Dbl fallDamage = onMob.multiplier("fallDamageMultiplier", 0.0);
    private final ConfigValue.Dbl playerKnockback = cfg.section("players").multiplier("playerKnockbackMultiplier", 2.0);
    private final ConfigSpec.Builder fx = cfg.section("feedback");
    /**
     * Feathers drift only on ticks where (game time + entity id) is divisible by this; the lower
     * bound of 1 keeps the modulo off zero.
     */
    private final ConfigValue.Int featherInterval = fx.integer("featherInterval", 5, 1, 200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Dbl moveThreshold = fx.number("featherMoveSpeed", 0.03, 0.0, 4.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    private final ConfigValue.Int hitFeathers = fx.integer("hitFeathers", 4, 0, 64);
    private final ConfigValue.Int blockFeathers = fx.integer("blockPuffFeathers", 6, 0, 64);
    private final ConfigValue.Bool whoosh = fx.bool("whooshSound", true);

    /**
     * Set by the constructor, so the most recently built instance is the one the static helpers
     * read.
     */
    private static @Nullable FeatherDart instance;

    public FeatherDart() {
        super(DartTypes.FEATHER);
        registerEffect(MobEffectCategory.HARMFUL, 0xf2efe6);
        instance = this;
        // installTemplates() also runs from effectAdded.
        FwipServerHooks.onServerStarting(server -> installTemplates());
        // Every knockback is routed through knockback(), which leaves unfeathered entities
        // untouched.
        FwipServerHooks.onKnockback(this::knockback);
    }

    /** The instance, or null before construction. */
    public static @Nullable FeatherDart get() {
        return instance;
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (t.isAlive()) {
            // Amplifier 0, duration from hit.duration with the configured ticks as its argument,
            // shooter recorded as the effect source.
            t.addEffect(new MobEffectInstance(effectHolder(), hit.duration(duration.i()), 0), hit.shooter());
            whoosh(hit.level(), t, 0.8f);
        }
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return FEATHER.get();
    }

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        int puff = blockFeathers.i();
        if (puff > 0) {
            // Puffed out on the struck face, just proud of the surface.
            Vec3 at = hit.location().add(Vec3.atLowerCornerOf(hit.face().getUnitVec3i()).scale(0.15));
            hit.level().sendParticles(FEATHER.get(), at.x, at.y, at.z, puff, 0.12, 0.08, 0.12, 0.02);
        }
        if (whoosh.on()) {
            hit.level().playSound(null, hit.location().x, hit.location().y, hit.location().z,
                FwipSounds.FEATHER_WHOOSH.get(), SoundSource.NEUTRAL, 0.4f, 1.3f);
        }
        // The dart stays stuck whether or not any feathers or sound were produced.
        return BlockOutcome.STICK;
    }

    public boolean isFeathered(LivingEntity e) {
        Holder<MobEffect> h = effectHolder();
        // With no effect holder nothing counts as feathered.
        return h != null && e.hasEffect(h);
    }

    /** Knockback multiplier for the entity — 1.0 when not feathered. */
    public static double knockbackMultiplier(LivingEntity e) {
        FeatherDart d = instance;
        // With defaults a feathered player gets 2.0, a feathered mob 4.0, and anything else 1.0.
        return d != null && d.isFeathered(e) ? (e instanceof Player ? d.playerKnockback.d() : d.knockback.d()) : 1.0;
    }

    private FwipCommon.@Nullable Knockback knockback(LivingEntity entity, @Nullable Entity source, FwipCommon.Knockback proposed) {
        // Unfeathered entities get the proposed knockback object back unchanged.
        if (!isFeathered(entity)) return proposed;
        onKnockedBack(entity);
        // Only the strength is scaled and the direction ratios are kept, so 0.4 on a feathered mob
        // becomes 1.6.
        return new FwipCommon.Knockback(proposed.strength() * knockbackMultiplier(entity), proposed.ratioX(), proposed.ratioZ());
    }

    /** A feathered knockback on the server sends the tumble effect to the entity and its trackers. */
    static void onKnockedBack(LivingEntity e) {
        FeatherDart d = instance;
        // Nothing is sent on the client or for an entity that isn't feathered.
        if (d == null || !d.isFeathered(e) || !(e.level() instanceof ServerLevel)) return;
        FwipNetwork.INSTANCE.sendToTrackingAndSelf(e,
            new DartFxPayload(FX_TUMBLE, e.getId(), -1, e.position(), Vec3.ZERO, 0));
    }

    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        return true; // the drift-feather particle
    }

    @Override
    public void effectAdded(LivingEntity e, int amplifier) {
        // Reapplies modifiers only when a template was installed, so an entity that gains the
        // effect before server start still gets them.
        if (installTemplates()) Movement2Templates.reapply(e, effectHolder(), amplifier);
        DartDataManager.setVisual(e, VISUAL, 1);
    }

    @Override
    public void effectResumed(LivingEntity e, int amplifier) {
        DartDataManager.setVisual(e, VISUAL, 1);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        DartDataManager.clearVisual(e, VISUAL);
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        // Adding the entity id staggers feathered entities: with interval 5 at game time 100, id 3
        // gives 103 % 5 = 3 and skips, while id 5 emits.
        if ((level.getGameTime() + e.getId()) % featherInterval.i() != 0) return;
        // Server players report their movement via getKnownMovement(); other entities use the position delta.
        Vec3 moved = new Vec3(e.getX() - e.xo, e.getY() - e.yo, e.getZ() - e.zo);
        Vec3 v = e instanceof Player p && p instanceof ServerPlayer sp ? sp.getKnownMovement() : moved;
        // Below the threshold (0.03 blocks per tick by default) a nearly still entity drops no
        // feathers.
        if (v.length() < moveThreshold.d()) return;
        level.sendParticles(FEATHER.get(),
            e.getX(), e.getY() + e.getBbHeight() * (0.3 + FwipRandom.get(level).nextDouble() * 0.5), e.getZ(),
            1, e.getBbWidth() * 0.35, e.getBbHeight() * 0.15, e.getBbWidth() * 0.35, 0.01);
    }

    /** A whoosh and a puff of feathers whenever the entity is hurt. */
    @Override
    public void effectHurt(ServerLevel level, LivingEntity e, int amplifier, DamageSource source, float damage) {
        whoosh(level, e, 0.6f);
        // A configured count of 0 leaves only the whoosh.
        int puff = hitFeathers.i();
        if (puff > 0) {
            level.sendParticles(FEATHER.get(),
                e.getX(), e.getY() + e.getBbHeight() * 0.6, e.getZ(), puff,
                e.getBbWidth() * 0.3, e.getBbHeight() * 0.2, e.getBbWidth() * 0.3, 0.03);
        }
    }

    private void whoosh(ServerLevel level, LivingEntity e, float volume) {
        if (whoosh.on()) {
            // Centered at mid-height, with pitch randomized in 0.9 to 1.2.
            level.playSound(null, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
                FwipSounds.FEATHER_WHOOSH.get(), SoundSource.NEUTRAL, volume, 0.9f + FwipRandom.get(level).nextFloat() * 0.3f);
        }
    }

    /** Returns true if any modifier template was installed — effectAdded re-applies only when true. */
    private boolean installTemplates() {
        // Each template gets its config value minus 1.0; knockback resistance and fall damage
        // default to 0.0, giving -1.0 each.
        boolean a = Movement2Templates.template(effectEntry().get(), Attributes.GRAVITY, GRAVITY_ID, gravity.d() - 1.0);
        boolean b = Movement2Templates.template(effectEntry().get(), Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_RESISTANCE_ID, knockbackResistance.d() - 1.0);
        boolean c = Movement2Templates.template(effectEntry().get(), Attributes.FALL_DAMAGE_MULTIPLIER, FALL_ID, fallDamage.d() - 1.0);
        // All three template calls run as separate statements before the OR, so a true from the
        // first never skips the others.
        return a || b || c;
    }

    @Override
    public int defaultDuration() {
        // Same configured tick count that onHitEntity passes to hit.duration.
        return duration.i();
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // Stacks are ignored; the effect always has amplifier 0 and the given tick count.
        target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
    }

    public double gravityMultiplier() {
        // Returns the raw configured multiplier, not the minus-one amount given to the template.
        return gravity.d();
    }
}
