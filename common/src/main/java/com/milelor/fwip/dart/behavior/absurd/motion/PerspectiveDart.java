package com.milelor.fwip.dart.behavior.absurd.motion;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.entity.BigEntities;
import com.milelor.fwip.platform.RegistryEntry;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Marks mobs so their owner can grab them and change their size through a {@code SCALE}
 * attribute modifier; the size returns to normal when the resized effect ends.
 */
public final class PerspectiveDart extends DartBehavior {

    public static final String VISUAL_OWNER = "fwip:perspective_owner";
    public static final String VISUAL_HELD = "fwip:perspective_held";
    public static final String VISUAL_GRABBING = "fwip:perspective_grabbing";
    public static final String VISUAL_SETTLE = "fwip:perspective_settle";

    public static final Identifier MODIFIER = PerspectiveSizes.MODIFIER;

    static final String MARK_STATE = "fwip:perspective_mark";

    static final String SIZE_STATE = "fwip:perspective_size";

    private final ConfigSpec.Builder grabCfg = cfg.section("the_grab");
    public final ConfigValue.Int window =
            grabCfg.ticks("grabWindow", 200);
    public final ConfigValue.Int resizeDuration =
            grabCfg.ticks("resizeDuration", 6000);
    public final ConfigValue.Dbl grabRange =
            grabCfg.blocks("grabRange", 48);
    public final ConfigValue.Dbl aimTolerance =
            grabCfg.number("aimTolerance", 0.4, 0.0, 4.0, ConfigValue.Unit.BLOCKS);
    public final ConfigValue.Dbl nearLimit =
            grabCfg.number("nearLimit", 1.0, 0.1, 16.0, ConfigValue.Unit.BLOCKS);
    public final ConfigValue.Dbl farLimit =
            grabCfg.blocks("farLimit", 96);
    /** Ticks the return to normal size takes once the resized effect ends. */
    public final ConfigValue.Int returnTime =
            grabCfg.integer("returnTime", 24, 1, 400, ConfigValue.Unit.TICKS);
    public final ConfigValue.Int releaseTimeout =
            grabCfg.integer("releaseTimeout", 12, 4, 200, ConfigValue.Unit.TICKS);

    private final ConfigSpec.Builder scrollCfg = cfg.section("sizes_and_scroll");
    public final ConfigValue.Dbl smallestSize =
            scrollCfg.number("smallestSize", 1e-300, 1e-300, 1.0, ConfigValue.Unit.MULTIPLIER);
    public final ConfigValue.Dbl largestSize =
            scrollCfg.number("largestSize", 1e300, 1.0, 1e300, ConfigValue.Unit.MULTIPLIER);
    public final ConfigValue.Bool scrollWheel =
            scrollCfg.bool("scrollWheelMovesHeldMob", true);
    public final ConfigValue.Dbl holdReach =
            scrollCfg.number("holdReach", 512.0, 16.0, 4096.0, ConfigValue.Unit.BLOCKS);
    public final ConfigValue.Dbl scrollStep =
            scrollCfg.number("scrollStep", 1.25, 1.001, 100.0, ConfigValue.Unit.MULTIPLIER);
    public final ConfigValue.Dbl scrollAcceleration =
            scrollCfg.number("scrollAcceleration", 1.5, 1.0, 10.0, ConfigValue.Unit.MULTIPLIER);
    public final ConfigValue.Dbl scrollMaxStep =
            scrollCfg.number("scrollMaxStep", 1e25, 1.001, 1e100, ConfigValue.Unit.MULTIPLIER);
    public final ConfigValue.Int scrollStreak =
            scrollCfg.integer("scrollStreak", 6, 1, 100, ConfigValue.Unit.TICKS);
    public final ConfigValue.Int scrollEase =
            scrollCfg.integer("scrollEase", 3, 0, 40, ConfigValue.Unit.TICKS);

    private final ConfigSpec.Builder giantCfg = cfg.section("giants");
    public final ConfigValue.Dbl giantScale =
            giantCfg.number("giantScale", 16.0, 1.0, 1e6, ConfigValue.Unit.MULTIPLIER);
    public final ConfigValue.Int giantBlockBudget =
            giantCfg.integer("giantBlockBudget", 16384, 64, 4_194_304);
    public final ConfigValue.Dbl giantContactSpan =
            giantCfg.blocks("giantContactSpan", 64);
    public final ConfigValue.Dbl giantContactDepth =
            giantCfg.blocks("giantContactDepth", 2);
    public final ConfigValue.Dbl giantFluidSpan =
            giantCfg.blocks("giantFluidSpan", 16);
    public final ConfigValue.Dbl giantFluidDepth =
            giantCfg.blocks("giantFluidDepth", 64);
    public final ConfigValue.Int giantExplosionRays =
            giantCfg.integer("giantExplosionRays", 6, 2, 32);
    public final ConfigValue.Dbl giantExplosionReach =
            giantCfg.number("giantExplosionReach", 64.0, 4.0, 512.0, ConfigValue.Unit.BLOCKS);

    /** Effect that keeps a mob at its settled size; when it ends the mob returns to normal. */
    private final RegistryEntry<MobEffect, MotionEffect> resized;

    private static @Nullable PerspectiveDart instance;

    /** Client-side settings. */
    public static final class Client {
        private Client() {}

        private static final ConfigSpec.Builder CFG = FwipConfig.client("perspective", "absurd", "perspective_dart")
                .section("client");
        public static final ConfigValue.Dbl RENDER_SCALE_MIN =
                CFG.number("renderScaleMin", 1e-6, 1e-12, 1.0, ConfigValue.Unit.MULTIPLIER);
        public static final ConfigValue.Dbl RENDER_SCALE_MAX =
                CFG.number("renderScaleMax", 1e6, 1.0, 1e7, ConfigValue.Unit.MULTIPLIER);
        public static final ConfigValue.Dbl DRAW_NEAR =
                CFG.number("heldDrawNear", 0.25, 0.06, 8.0, ConfigValue.Unit.BLOCKS);
        public static final ConfigValue.Dbl DRAW_FAR =
                CFG.number("heldDrawFar", 512.0, 16.0, 4096.0, ConfigValue.Unit.BLOCKS);
        public static final ConfigValue.Bool INVERT_SCROLL =
                CFG.bool("invertScroll", false);
        public static final ConfigValue.Int HINT_TIME =
                CFG.integer("scrollHintTime", 80, 0, 1200, ConfigValue.Unit.TICKS);

        /** Forces class loading so the client settings are registered. */
        static void init() {}
    }

    public PerspectiveDart() {
        super(DartTypes.PERSPECTIVE);
        registerEffect(MobEffectCategory.NEUTRAL, 0x8FD3FF);
        // The static helpers below read the configured values through this instance.
        instance = this;

        Client.init();
        resized = registerExtraEffect("perspective_dart_resized", () -> new MotionEffect(
                MobEffectCategory.NEUTRAL, 0xFFD36B,
                new MotionEffect.Hooks() {
                    @Override
                    public void resumed(LivingEntity e, int amplifier) {}

                    @Override
                    public void ended(ServerLevel level, LivingEntity e) {
                        // Only a living, unheld mob animates back here; a held mob keeps its size
                        // when the effect ends.
                        if (e.isAlive() && !PerspectiveGrabs.isHeld(e)) startReturn(level, e);
                    }
                }));
        DartStates.register(MARK_STATE, Mark.CODEC);
        DartStates.register(SIZE_STATE, Size.CODEC);
        FwipServerHooks.onLevelTick(level -> tickReturns(level));
        // The identity map holds entities strongly, so it is emptied when the server stops.
        FwipServerHooks.onServerStopped(s -> { RETURNING.clear(); BigEntities.clearSide(false); });
        FwipServerHooks.onEntityLeave((e, level) -> {
            // Leaving entities are dropped so the map does not keep unloaded ones alive.
            if (e instanceof LivingEntity l) RETURNING.remove(l);
        });
        FwipServerHooks.onEntityJoin((entity, level, fromDisk) -> {
            // Size reconciliation runs only on the server side.
            if (entity instanceof LivingEntity l && !level.isClientSide()) {
                joined(l);
                PerspectiveGiants.joined(l);
            }
            return true;
        });
    }

    /**
     * Reconciles a joining entity's size modifier with its stored size: a modifier without the
     * resized effect is cleared, a stored size without a modifier is dropped, otherwise the
     * size is re-applied keeping the health share.
     */
    private void joined(LivingEntity l) {
        AttributeInstance s = l.getAttribute(Attributes.SCALE);
        boolean modifier = s != null && s.hasModifier(MODIFIER);
        Size size = DartDataManager.state(l, SIZE_STATE, Size.class);
        // An unbound resized effect cannot be checked, so then a modifier falls through and the
        // size is re-applied.
        if (modifier && resized.isBound() && !l.hasEffect(resized.holder())) {
            clearModifiers(l);
        } else if (!modifier) {
            if (size != null) DartDataManager.removeState(l, SIZE_STATE);
        } else {
            // The share is taken before applySize changes max health; a max of 0 reads as full.
            float share = l.getMaxHealth() > 0f ? l.getHealth() / l.getMaxHealth() : 1f;
            // With no stored size, the modifier's own multiplier is kept.
            double mult = size != null ? size.mult() : physicalMultiplier(l);
            applySize(l, mult, otherScale(l));
            l.setHealth(keepShare(l, share));
        }
    }

    public static PerspectiveDart get() {
        // Before the constructor has run, the instance comes from the behavior registry.
        return instance != null ? instance : (PerspectiveDart) DartBehaviors.get(DartTypes.PERSPECTIVE);
    }

    static @Nullable PerspectiveDart instanceOrNull() {
        return instance;
    }

    /** Configured explosion ray count, or 6 before the dart exists. */
    public static int explosionRays() {
        PerspectiveDart d = instance;
        // 6 and 64 match the config defaults.
        return d == null ? 6 : d.giantExplosionRays.i();
    }

    /** Configured explosion reach, or 64 before the dart exists. */
    public static double explosionReach() {
        PerspectiveDart d = instance;
        return d == null ? 64.0 : d.giantExplosionReach.d();
    }

    /** Largest log-scale change one scroll message may apply. */
    public double maxPushPerMessage() {
        // The default maximum step of 1e25 allows a log change of about 57.6 per message.
        return Math.log(scrollMaxStep.d());
    }

    public Holder<MobEffect> resizedHolder() {
        return resized.holder();
    }

    @Override
    public void onHitEntity(DartHit hit) {
        // Players are never marked.
        if (hit.target() instanceof Player) { controlBlocked(hit); return; }
        if (hit.target() instanceof Mob mob && mob.isAlive()) {
            // A non-player shooter leaves the mark without an owner, which canGrab lets any player
            // grab.
            mark(mob, hit.shooter() instanceof Player p ? p : null, hit.duration(window.i()));
            return;
        }
    }

    /** Marks a mob for {@code ticks}, releasing any current hold and recording the owner. */
    public void mark(Mob mob, @Nullable Player owner, int ticks) {
        // Any existing hold ends before the mark and owner are replaced.
        PerspectiveGrabs.releaseMob(mob, true);
        DartDataManager.putState(mob, new Mark(Optional.ofNullable(owner).map(Entity::getUUID)));
        // Read before addEffect, since afterwards the effect is always present.
        MobEffectInstance cur = mob.getEffect(effectHolder());
        // The vanilla particles are hidden and the icon is shown; this class sends its own
        // particles in effectTick.
        mob.addEffect(new MobEffectInstance(effectHolder(), ticks, 0, false, false, true), owner);
        if (cur != null) installMark(mob); // already marked: refresh the owner visual
        if (mob.level() instanceof ServerLevel level) {
            Vec3 c = soundPoint(mob, owner != null ? owner.getEyePosition() : null);
            level.sendParticles(PerspectiveFrame.around(mob), c.x, c.y, c.z,
                    6, spread(mob.getBbWidth() * 0.4), spread(mob.getBbHeight() * 0.3),
                    spread(mob.getBbWidth() * 0.4), 0);
            level.playSound(null, c.x, c.y, c.z, MotionSounds.PERSPECTIVE_MARK.get(),
                    SoundSource.NEUTRAL, 0.9f, 1f);
        }
    }

    /** Particle spread, capped at 4 blocks. */
    static double spread(double size) {
        // Keeps particles near the mob even when it is scaled up enormously.
        return Math.min(4.0, size);
    }

    // --------------------- the mark -------------------

    @Override
    public void effectAdded(LivingEntity e, int amplifier) { installMark(e); }

    @Override
    public void effectResumed(LivingEntity e, int amplifier) { installMark(e); }

    /** Publishes the mark owner's entity id as a visual: -1 for no owner, -2 for an owner not loaded. */
    private void installMark(LivingEntity e) {
        Mark m = DartDataManager.state(e, MARK_STATE, Mark.class);
        // -2 stays published until the owner loads, and effectTick retries the lookup every 10
        // ticks.
        int ownerId = -1;
        if (m != null && m.owner().isPresent() && e.level() instanceof ServerLevel level) {
            Entity owner = level.getEntity(m.owner().get());
            ownerId = owner != null ? owner.getId() : -2;
        }
        DartDataManager.setVisual(e, VISUAL_OWNER, ownerId);
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        if (!PerspectiveGrabs.isHeld(e)) {
            Vec3 c = soundPoint(e, null);
            level.sendParticles(PerspectiveFrame.around(e), c.x, c.y, c.z,
                    1, spread(e.getBbWidth() * 0.5), spread(e.getBbHeight() * 0.4),
                    spread(e.getBbWidth() * 0.5), 0);
        }

        // Owner was not loaded: look it up again.
        if (DartDataManager.visual(e, VISUAL_OWNER) == -2) installMark(e);
    }

    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        // Marked mobs get particles and the owner retry every 10 ticks, not every tick.
        return tickCount % 10 == 0;
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        PerspectiveGrabs.releaseMob(e, true);
        DartDataManager.removeState(e, MARK_STATE);
        DartDataManager.clearVisual(e, VISUAL_OWNER);
    }

    // ---------------------------- the grab -------------------------------------------

    /** Whether {@code player} may grab {@code mob}: a living, marked mob with no owner or owned by the player. */
    public boolean canGrab(Player player, LivingEntity mob) {
        if (!(mob instanceof Mob) || !mob.isAlive() || !mob.hasEffect(effectHolder())) return false;
        Mark m = DartDataManager.state(mob, MARK_STATE, Mark.class);
        // A missing mark or an empty owner lets any player grab the mob.
        return m == null || m.owner().isEmpty() || m.owner().get().equals(player.getUUID());
    }

    // -------------------------------- scale -------------------------------------------

    /** The stored size multiplier, or the physical one when none is stored. */
    public static double multiplier(LivingEntity e) {
        Size size = DartDataManager.state(e, SIZE_STATE, Size.class);
        return size != null ? size.mult() : physicalMultiplier(e);
    }

    /** The multiplier carried by this dart's {@code SCALE} modifier (amount + 1). */
    public static double physicalMultiplier(LivingEntity e) {
        AttributeInstance s = e.getAttribute(Attributes.SCALE);
        AttributeModifier m = s == null ? null : s.getModifier(MODIFIER);
        // ADD_MULTIPLIED_TOTAL multiplies by 1 + amount, so an amount of 1.0 means twice the size.
        return m == null ? 1.0 : 1.0 + m.amount();
    }

    /** The scale from every source other than this dart's modifier. */
    public static double otherScale(LivingEntity e) {
        AttributeInstance s = e.getAttribute(Attributes.SCALE);
        double total = s == null ? 1.0 : s.getValue();
        // SCALE's value already includes this dart's ADD_MULTIPLIED_TOTAL factor, so dividing by
        // it leaves the other sources; total 6 with a physical 2 gives 3. The MIN_NORMAL floor
        // keeps a -1 amount (factor 0) from dividing by zero.
        return total / Math.max(Double.MIN_NORMAL, physicalMultiplier(e));
    }

    /** Applies {@code mult} as a transient scale modifier, skipping updates that would not change it. */
    static void setHeldMultiplier(LivingEntity e, double mult) {
        AttributeInstance s = e.getAttribute(Attributes.SCALE);
        if (s == null) return;
        mult = PerspectiveSizes.physical(e, mult, otherScale(e));
        AttributeModifier cur = s.getModifier(MODIFIER);
        // Skips rewrites that would change the amount by less than a billionth of mult, so easing
        // a steady size each tick does not keep resending the attribute.
        if (cur != null && Math.abs(cur.amount() - (mult - 1.0)) <= Math.abs(mult) * 1e-9) return;
        s.addOrUpdateTransientModifier(new AttributeModifier(MODIFIER, mult - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }


    /**
     * Fixes the entity at size {@code mult}: stores it, writes permanent scale and health
     * modifiers keeping the health share, and (re)starts the resized effect. A size close to
     * 1 clears everything instead.
     */
    public void settle(LivingEntity e, double mult) {
        RETURNING.remove(e);
        double other = otherScale(e);
        mult = PerspectiveSizes.trueBound(mult, other);
        // Sizes within half a percent of 1 count as normal and leave no modifiers, stored size or
        // resized effect.
        if (Math.abs(mult - 1.0) < 0.005) {
            clearModifiers(e);
            if (e.hasEffect(resized.holder())) e.removeEffect(resized.holder());
            return;
        }
        // The share has to be read before the health modifier changes max health.
        float share = e.getMaxHealth() > 0f ? e.getHealth() / e.getMaxHealth() : 1f;
        DartDataManager.putState(e, new Size(mult));
        applySize(e, mult, other);
        e.setHealth(keepShare(e, share));          // last: clamp against the adjusted max health
        // Removing first lets a shorter configured duration replace a longer remaining one.
        e.removeEffect(resized.holder());
        e.addEffect(new MobEffectInstance(resized.holder(), resizeDuration.i(), 0, false, false, true));
    }

    /** Writes permanent scale and max-health modifiers for {@code mult}. */
    private static void applySize(LivingEntity e, double mult, double other) {
        AttributeInstance s = e.getAttribute(Attributes.SCALE);
        if (s != null) {
            double p = PerspectiveSizes.physical(e, mult, other);
            s.addOrReplacePermanentModifier(new AttributeModifier(MODIFIER, p - 1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        AttributeInstance hp = e.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            double h = PerspectiveSizes.healthFactor(e, mult);
            hp.addOrReplacePermanentModifier(new AttributeModifier(MODIFIER, h - 1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Health at fraction {@code share} of the current max, at least 0.5; for a max below 0.5
     * the floor is the smaller of the max and the smallest normal float.
     */
    private static float keepShare(LivingEntity e, float share) {
        float max = e.getMaxHealth();
        if (!(share >= 0f) || !Float.isFinite(share)) share = 1f; // NaN, negative or infinite share reads as full
        float h = share * max;
        // With max 20 and share 0.01 the result is 0.2, raised to 0.5 so the resize does not kill.
        if (max >= 0.5f) return Math.max(0.5f, h);
        // With a max of 0.1 the floor is MIN_NORMAL, so health stays above zero.
        return Math.max(Math.min(max, Float.MIN_NORMAL), h);
    }

    /** Removes the stored size and the scale and health modifiers, keeping the health share. */
    static void clearModifiers(LivingEntity e) {
        // Read before the health modifier comes off, because removing it changes max health.
        float share = e.getMaxHealth() > 0f ? e.getHealth() / e.getMaxHealth() : 1f;
        DartDataManager.removeState(e, SIZE_STATE);
        AttributeInstance s = e.getAttribute(Attributes.SCALE);
        if (s != null) s.removeModifier(MODIFIER);
        AttributeInstance hp = e.getAttribute(Attributes.MAX_HEALTH);
        // Health is rescaled only when a health modifier was really there.
        if (hp != null && hp.removeModifier(MODIFIER)) e.setHealth(keepShare(e, share));
    }

    // ------------------------------- return to real scale -----------------------------------------

    private record Returning(long start, double from, int ticks) {}

    private static final Map<LivingEntity, Returning> RETURNING = new IdentityHashMap<>();

    /**
     * Starts the animated return to normal size: the health modifier goes now, the scale
     * modifier becomes transient and is eased back to 1 by {@link #tickReturns}.
     */
    void startReturn(ServerLevel level, LivingEntity e) {
        double from = physicalMultiplier(e);
        DartDataManager.removeState(e, SIZE_STATE);
        // A size within half a percent of 1 is cleared at once, with no animation or sound.
        if (Math.abs(from - 1.0) < 0.005) { clearModifiers(e); return; }
        float share = e.getMaxHealth() > 0f ? e.getHealth() / e.getMaxHealth() : 1f;
        AttributeInstance hp = e.getAttribute(Attributes.MAX_HEALTH);
        // Max health drops back right away while the scale animates; health keeps its share only
        // if a health modifier was really removed.
        if (hp != null && hp.removeModifier(MODIFIER)) e.setHealth(keepShare(e, share));
        AttributeInstance s = e.getAttribute(Attributes.SCALE);
        if (s != null) {
            s.removeModifier(MODIFIER);
            // The permanent modifier is swapped for a transient one of the same amount, so the
            // eased steps do not get saved with the entity.
            s.addOrUpdateTransientModifier(new AttributeModifier(MODIFIER,
                    from - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        // Timing uses level game time, so the duration is read against the start tick rather than
        // counted down.
        RETURNING.put(e, new Returning(level.getGameTime(), from, returnTime.i()));
        Vec3 c = soundPoint(e, null);
        level.playSound(null, c.x, c.y, c.z, MotionSounds.PERSPECTIVE_RESTORE.get(), SoundSource.NEUTRAL, 1f,
                from > 1f ? 1.2f : 0.8f);
    }

    /**
     * Point for sounds and particles on {@code e}: the box center, or for boxes wider or taller
     * than 32 blocks the point of the box nearest {@code near} (or the entity's position).
     */
    static Vec3 soundPoint(LivingEntity e, @Nullable Vec3 near) {
        AABB b = e.getBoundingBox();
        // For huge boxes the center may be far from everyone, so the nearest point of the box is
        // used.
        if (b.getXsize() <= 32 && b.getYsize() <= 32) return b.getCenter(); // ordinary scale
        Vec3 p = near != null ? near : e.position();
        return new Vec3(Mth.clamp(p.x, b.minX, b.maxX),
                Mth.clamp(p.y, b.minY, b.maxY),
                Mth.clamp(p.z, b.minZ, b.maxZ));
    }

    /** Whether {@code e} is animating back to normal size. */
    public static boolean isReturning(LivingEntity e) {
        return RETURNING.containsKey(e);
    }

    /** Advances the return animations of entities in {@code level}, finishing those that are done. */
    private static void tickReturns(ServerLevel level) {
        if (RETURNING.isEmpty()) return;
        long now = level.getGameTime();
        Iterator<Map.Entry<LivingEntity, Returning>> it = RETURNING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, Returning> en = it.next();
            LivingEntity e = en.getKey();
            // The map holds entities from every level, and each level's tick advances only its own
            // entries.
            if (e.level() != level) continue;
            Returning r = en.getValue();
            if (e.isRemoved()) { it.remove(); continue; }
            // returnTime is at least 1, so the division is safe; with 24 ticks, 12 elapsed gives t
            // 0.5.
            float t = Math.min(1f, (float) (now - r.start()) / r.ticks());
            if (t >= 1f) {
                AttributeInstance s = e.getAttribute(Attributes.SCALE);
                if (s != null) s.removeModifier(MODIFIER);
                DartDataManager.removeState(e, SIZE_STATE);
                it.remove();
                Vec3 c = soundPoint(e, null);
                level.sendParticles(PerspectiveFrame.around(e), c.x, c.y, c.z,
                        8, spread(e.getBbWidth() * 0.5), spread(e.getBbHeight() * 0.4),
                        spread(e.getBbWidth() * 0.5), 0);
                continue;
            }
            // easeOutBack goes past 1 partway through, so the exponent in returnStep turns
            // negative and the mob briefly undershoots normal size. With from 4 and t 0.5, k is
            // about 1.088 and the multiplier is about 0.885.
            setHeldMultiplier(e, returnStep(r.from(), easeOutBack(t)));
        }
    }

    /** Geometric interpolation from {@code from} (k = 0) to 1 (k = 1); 1 for a non-positive or non-finite start. */
    public static double returnStep(double from, double k) {
        if (from <= 0 || !Double.isFinite(from)) return 1.0;
        // Interpolates in log space, so halving k halves the exponent: from 4 at k 0.5 gives 2,
        // not the linear 2.5.
        return Math.exp(Math.log(from) * (1.0 - k));
    }

    /** Ease-out-back curve: overshoots past 1 before settling at 1. */
    static double easeOutBack(double t) {
        double c1 = 1.70158, c3 = c1 + 1;
        double u = t - 1;
        // The curve gives 0 at t 0 and 1 at t 1, so the animation starts at from and ends exactly
        // at normal size.
        return 1 + c3 * u * u * u + c1 * u * u;
    }

    /** Shortens the remaining resized duration by {@code factor}, removing it when nothing is left. */
    @Override
    protected void onReduced(LivingEntity host, double factor) {
        MobEffectInstance inst = host.getEffect(resized.holder());
        // Infinite durations are left as they are.
        if (inst == null || inst.isInfiniteDuration()) return;
        // Rounds to the nearest tick: 7 ticks at factor 0.5 gives 4; a result of 0 removes the
        // effect.
        int remaining = (int) Math.round(inst.getDuration() * factor);
        host.removeEffect(resized.holder());
        if (remaining > 0) {
            host.addEffect(new MobEffectInstance(resized.holder(), remaining, 0, false, false, true));
        }
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return PerspectiveFrame.NORMAL;
    }

    @Override
    public int defaultDuration() { return window.i(); }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        if (target instanceof Mob mob) {
            mark(mob, shooter instanceof Player p ? p : null, ticks);
        }
    }

    @Override
    public void clearEffect(LivingEntity target) {
        PerspectiveGrabs.releaseMob(target, false);
        super.clearEffect(target);
        if (target.hasEffect(resized.holder())) target.removeEffect(resized.holder());
        RETURNING.remove(target);
        clearModifiers(target);
        DartDataManager.removeState(target, MARK_STATE);
        DartDataManager.clearVisual(target, VISUAL_OWNER);
    }

    /** Ends the resized effect, if present, which starts the return to normal size. */
    @Override
    public boolean trigger(LivingEntity target) {
        if (!target.hasEffect(resized.holder())) return false;
        target.removeEffect(resized.holder());
        return true;
    }

    @Override
    public boolean endPuff() { return false; }

    /** Short display form of a scale: scientific notation below 0.001 or from 10000 on, "?" when not finite. */
    public static String formatScale(double s) {
        if (!Double.isFinite(s)) return "?";
        double a = Math.abs(s);

        // Zero skips this branch and prints as "0.000".
        if (a != 0 && (a < 1e-3 || a >= 1e4)) {
            int exp = (int) Math.floor(Math.log10(a));
            double mant = s / Math.pow(10, exp);

            // A mantissa that would round to 10.00 moves up a power: 99960 prints as "1.00e5", not
            // "10.00e4".
            if (Math.abs(mant) >= 9.995) {
                mant /= 10;
                exp++;
            }

            return String.format(Locale.ROOT, "%.2fe%d", mant, exp);
        }

        if (a >= 100) return String.format(Locale.ROOT, "%.0f", s);
        if (a >= 10) return String.format(Locale.ROOT, "%.1f", s);
        if (a >= 0.1) return String.format(Locale.ROOT, "%.2f", s);
        // Values under 0.1 keep three decimals, so 0.05 prints as "0.050".
        return String.format(Locale.ROOT, "%.3f", s);
    }



    /** Clamps a total scale for {@code e} to the allowed range, given its scale from other sources. */
    public static double boundTotal(LivingEntity e, double total) {
        double other = otherScale(e);
        // Bounds the dart's own share (total over other), then scales back; the 1e-30 floor guards
        // a zero other scale.
        return other * PerspectiveSizes.trueBound(total / Math.max(1e-30, other), other);
    }

    /** Stored size multiplier of a resized entity. */
    public record Size(double mult) implements DartState {
        static final MapCodec<Size> CODEC =
                RecordCodecBuilder.mapCodec(i -> i.group(Codec.DOUBLE.fieldOf("mult").forGetter(Size::mult)).apply(i, Size::new));

        @Override
        public String stateId() {
            return SIZE_STATE;
        }
    }

    /** Mark on a mob, with the player allowed to grab it if any. */
    public record Mark(Optional<UUID> owner) implements DartState {
        static final MapCodec<Mark> CODEC =
                RecordCodecBuilder.mapCodec(i -> i.group(UUIDUtil.CODEC.optionalFieldOf("owner")
                        .forGetter(Mark::owner)).apply(i, Mark::new));

        @Override
        public String stateId() {
            return MARK_STATE;
        }
    }
}
