package com.milelor.fwip.dart.behavior.body;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * SLIME: while the effect lasts, mobs bounce back up after a fall, ground friction is changed and
 * fall damage is scaled, both through attribute modifier templates on the effect.
 */
public final class SlimeDart extends DartBehavior {
    public static final Identifier FRICTION_ID = Fwip.id("slime_dart_friction");
    public static final Identifier FALL_ID = Fwip.id("slime_dart_no_fall_damage");

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 200);
    private final ConfigValue.Dbl bounceFraction = onMob.number("bounceHeightFraction", 0.6, 0, 1, ConfigValue.Unit.MULTIPLIER);
    private final ConfigValue.Dbl minBounce = onMob.blocks("minBounceHeight", 0.3);
    private final ConfigValue.Dbl groundFriction = onMob.number("groundFriction", 0.98, 0, 1);
    private final ConfigValue.Dbl fallDamageMultiplier = onMob.multiplier("fallDamageMultiplier", 0.0);

    private final ConfigSpec.Builder fx = cfg.section("feedback");
    private final ConfigValue.Bool squish = fx.bool("squishSound", true);
    private final ConfigValue.Int slimeParticles = fx.count("slimeParticles", 8, 64);

    public SlimeDart() {
        super(DartTypes.SLIME);
        registerEffect(MobEffectCategory.HARMFUL, 0x7ED957);
        // The last constructed instance is the one get() returns; before any instance is
        // constructed, get() returns null.
        INSTANCE = this;
        // Templates are written when the server starts, so the configured amounts are on the
        // effect before any entity gets it.
        FwipServerHooks.onServerStarting(server -> installTemplates());
        FwipServerHooks.onEntityLeave((e, level) -> {
            // Entities leaving the level are dropped from the identity map, which would otherwise
            // keep referencing them.
            if (e instanceof LivingEntity l) TRACKS.remove(l);
        });
    }

    private static @Nullable SlimeDart INSTANCE;

    /** The behavior instance. */
    public static @Nullable SlimeDart get() {
        return INSTANCE;
    }

    @Override

    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) return;
        t.addEffect(new MobEffectInstance(effectHolder(), hit.duration(duration.i()), 0), hit.shooter());
        squish(hit.level(), t, 1.0f);
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return ParticleTypes.ITEM_SLIME;
    }

    /** Ticks every tick so landings are detected. */
    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        return true;
    }

    /** Installs the attribute templates and re-applies the modifiers if they changed. */
    @Override

    public void effectAdded(LivingEntity e, int amplifier) {
        // Modifiers are rebuilt on this entity only when a template amount differed, for example
        // after a config change.
        if (installTemplates()) SlimeDart.reapply(e, effectHolder(), amplifier);
    }

    private static final class Track {
        boolean airborne;
        double peakY;
    }

    /**
     * Keyed by instance identity. The fall state lives only in this map and starts empty whenever
     * the behavior is constructed.
     */
    private final java.util.Map<LivingEntity, Track> TRACKS = new java.util.IdentityHashMap<>();

    @Override

    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        Track t = TRACKS.computeIfAbsent(e, k -> new Track());
        // In a fluid, on a ladder, gliding or riding there is no bounce; the fall tracking resets.
        if (e.isInWater() || e.isInLava() || e.onClimbable() || e.isFallFlying()
                || e.isPassenger()) {
            t.airborne = false;
            return;
        }
        if (!e.onGround()) {
            // The first airborne tick records the starting height. Rising afterwards, as after a
            // bounce, lifts the peak.
            if (!t.airborne) { t.airborne = true; t.peakY = e.getY(); }
            t.peakY = Math.max(t.peakY, e.getY()); // highest point of the fall
            return;
        }
        // Standing on the ground with no fall recorded does nothing.
        if (!t.airborne) return;
        t.airborne = false;
        double fall = t.peakY - e.getY();
        double rebound = fall * bounceFraction.d();
        // With the defaults, a 3-block fall gives a rebound of 1.8. A 0.4-block fall gives 0.24,
        // below the 0.3 minimum, so there is neither a bounce nor a squish.
        if (rebound < minBounce.d()) return;
        if (!(e instanceof Player)) { // players are not bounced here
            double vy = SlimeDart.bounceVelocity(rebound, e.getGravity(), SlimeDart.verticalDrag(e));
            e.setDeltaMovement(e.getDeltaMovement().x, vy, e.getDeltaMovement().z);
            // Flagged so the new vertical velocity reaches clients.
            e.needsSync = true;
        }
        // Volume grows with the fall: 1 block gives 0.6, and 3 blocks or more give 1.0. Players
        // get this squish even though they are not bounced.
        squish(level, e, (float) Math.min(1.0, 0.4 + fall * 0.2));
    }

    /** The fall tracking ends with the effect. */
    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        TRACKS.remove(e);
    }

    /** Idempotent attribute-template (re)application; returns whether anything changed. */
    @SuppressWarnings("deprecation")
    private boolean installTemplates() {
        // ADD_MULTIPLIED_TOTAL scales by 1 + amount. Friction 0.98 gives (1 - 0.98) / 0.4 = 0.05,
        // so the amount is -0.95. Friction 0.6 gives an amount of 0, and friction 0 gives 1.5.
        double slipMult = (1.0 - groundFriction.d()) / 0.4 - 1.0; // f := mult - 1
        boolean frictionChanged = SlimeDart.template(effectEntry().get(), Attributes.FRICTION_MODIFIER, FRICTION_ID, slipMult);
        // A multiplier of 0.0 becomes an amount of -1.0, so fall damage is multiplied by 0.
        boolean fallChanged = SlimeDart.template(effectEntry().get(), Attributes.FALL_DAMAGE_MULTIPLIER, FALL_ID, fallDamageMultiplier.d() - 1.0);
        return frictionChanged || fallChanged;
    }

    /** Write {@code amount} as ADD_MULTIPLIED_TOTAL unless already set; returns whether anything changed. */
    static boolean template(MobEffect effect, Holder<Attribute> attr, Identifier id, double amount) {
        // NaN equals nothing, so an absent modifier always counts as changed and gets written.
        double[] cur = {Double.NaN};
        effect.createModifiers(0, (holder, mod) -> {
            if (holder.equals(attr) && mod.id().equals(id)) cur[0] = mod.amount();
        });
        // Exact comparison: the same config value yields the same amount, so repeated calls write
        // nothing.
        if (cur[0] == amount) return false;
        effect.addAttributeModifier(attr, id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        return true;
    }

    /** Removes and re-adds the effect's modifiers so changed templates take effect on the entity. */
    static void reapply(LivingEntity e, Holder<MobEffect> effect, int amplifier) {
        // Removed first so the entity ends up with the current template amounts instead of the
        // ones it was given earlier.
        effect.value().removeAttributeModifiers(e.getAttributes());
        effect.value().addAttributeModifiers(e.getAttributes(), amplifier);
    }

    /** Squish sound and slime particles. */
    public void squish(ServerLevel level, LivingEntity e, float volume) {
        if (squish.on()) {
            level.playSound(null, e.getX(), e.getY(), e.getZ(), FwipSounds.SLIME_SQUISH.get(), SoundSource.NEUTRAL, volume, 0.8f + FwipRandom.get(level).nextFloat() * 0.4f);
        }
        level.sendParticles(ParticleTypes.ITEM_SLIME, e.getX(), e.getY() + 0.1, e.getZ(),
                slimeParticles.i(), e.getBbWidth() * 0.4, 0.05, e.getBbWidth() * 0.4, 0.05);
    }

    public double bounceFraction() {
        return bounceFraction.d();
    }

    public double minBounce() {
        return minBounce.d();
    }

    /** Launch velocity whose rise under {@code gravity} and per-tick drag {@code d} reaches {@code target},
     *  found by bisection. */
    public static double bounceVelocity(double target, double gravity, double d) {
        // Zero or negative targets need no launch.
        if (target <= 0.0) return 0.0;
        double lo = 0.0;   // apex(0) = 0 < target
        double hi = 4.0;   // upper bound of the search
        // Forty halvings narrow [0, 4] to about 3.6e-12. This relies on apex rising with v0, and
        // if even 4 falls short, the result ends up near 4.
        for (int i = 0; i < 40; i++) {
            double mid = (lo + hi) * 0.5;
            if (SlimeDart.apex(mid, gravity, d) < target) lo = mid;
            else hi = mid;
        }
        return (lo + hi) * 0.5;
    }

    /** Height reached by a launch at {@code v0}: each tick adds the velocity, then applies gravity and drag. */
    static double apex(double v0, double gravity, double d) {
        double y = 0.0;
        double v = v0;
        // Stops once velocity is no longer positive, or after 400 ticks, which bounds the loop
        // when gravity is 0 and d is 1. For example, v0 0.2, gravity 0.08 and d 1 give 0.2 + 0.12
        // + 0.04 = 0.36.
        for (int i = 0; i < 400 && v > 0.0; i++) {
            y += v;
            v = (v - gravity) * d;
        }
        return y;
    }

    /** Per-tick vertical drag factor derived from the {@link Attributes#AIR_DRAG_MODIFIER} attribute. */
    public static double verticalDrag(LivingEntity e) {
        double mod = e.getAttributeValue(Attributes.AIR_DRAG_MODIFIER);
        // A modifier of 1 gives about 0.98 and a modifier of 0 gives 1, meaning no drag. The clamp
        // keeps the factor in [0, 1] for any modifier.
        return Math.clamp(1.0 - 0.020000000000000018 * mod, 0.0, 1.0);
    }

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    @Override

    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // Stacks are ignored; the effect always has amplifier 0.
        target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
    }
}
