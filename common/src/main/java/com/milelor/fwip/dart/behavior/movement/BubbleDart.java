package com.milelor.fwip.dart.behavior.movement;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Bubble Dart — traps the struck mob in a bubble. Underwater, the bubble
 * rises toward the water's surface; on land, it rises a few blocks and then
 * hovers in place. Hits pop the bubble.
 *
 * Non-player mobs are moved to the bubble's authored height each tick by
 * {@link #tickTraps}; players are held via {@link MobControl} with a
 * different hold and are not moved by the server.
 *
 * Config split:
 * <ul>
 *   <li>{@code on_mob.*} — what happens when this dart hits a mob: timing,
 *       geometry, and the wide-mob slowness fallback;</li>
 *   <li>{@code players.*} — the player-specific settings (shorter hold,
 *       attacking from inside pops).</li>
 * </ul>
 */
public final class BubbleDart extends DartBehavior {
    /**
     * Gravity modifier id; installTemplate checks for this id so the modifier is added to the
     * effect at most once.
     */
    public static final Identifier FLOAT_ID = Fwip.id("bubble_dart_float");

    /** Mob-control hold key. */
    public static final String HOLD = "fwip:bubble";

    // --- particles ---
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SMALL_BUBBLE = FwipParticles.simple("dart_bubble");

    // --- render bubble entity ---
    public static final RegistryEntry<EntityType<?>, EntityType<DartBubble>> BUBBLE = Reg.keyed(
            Registries.ENTITY_TYPE, "dart_bubble", key -> EntityType.Builder.of(DartBubble::new, MobCategory.MISC)
                    .noLootTable()
                    .noSummon()
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build(key));

    // --- config ---
    // Non-player targets. The player settings live in the players.* section.
    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 160);
    private final ConfigValue.Dbl riseHeight = onMob.blocks("riseHeight", 3.0);
    private final ConfigValue.Int riseTicks = onMob.ticks("riseTicks", 30);
    private final ConfigValue.Dbl sizeMargin = onMob.blocks("sizeMargin", 0.5);
    private final ConfigValue.Bool hitsPop = onMob.bool("hitsPopIt", true);
    private final ConfigValue.Dbl maxWidth = onMob.blocks("maxTargetWidth", 2.0);
    private final ConfigValue.Int wideSlow = onMob.integer("wideSlownessLevel", 1, 1, 10);
    private final ConfigValue.Dbl surfaceSearch = onMob.blocks("surfaceSearch", 32.0);
    private final ConfigSpec.Builder players = cfg.section("players");
    private final ConfigValue.Int playerDuration = players.ticks("playerDuration", 60);
    private final ConfigValue.Bool insidePops = players.bool("attackingFromInsidePops", true);
    private final ConfigSpec.Builder look = cfg.section("look");
    private final ConfigValue.Dbl hoverBob = look.blocks("hoverBob", 0.08);
    private final ConfigValue.Int hoverBobTicks = look.integer("hoverBobPeriod", 40, 1, 1200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Int blockBubbles = cfg.section("on_block").integer("onBlockBubbles", 5, 0, 64);

    /**
     * Set by the constructor, so the most recently constructed instance wins; null until one is
     * built.
     */
    private static @Nullable BubbleDart instance;

    private @Nullable Holder<MobEffect> cachedHolder;

    /**
     * Keyed by entity reference. Entries are removed by release, entity leave or server stop.
     */
    private final Map<LivingEntity, Trap> traps = new IdentityHashMap<>();

    /**
     * Per-entity trap state: anchor x/y/z and start tick at trap time, riseTo as the target feet
     * Y, and popped to stop a second pop FX.
     */
    static final class Trap {
        double ax, ay, az;
        double riseTo;
        int riseTicks;
        long start;
        boolean water;
        boolean popped;
        @Nullable DartBubble bubble;
    }

    public BubbleDart() {
        super(DartTypes.BUBBLE);
        registerEffect(MobEffectCategory.HARMFUL, 0x7FD4FF);
        instance = this;
        FwipServerHooks.onServerStarting(s -> installTemplate());

        // Hits on a trapped entity pop it; a trapped player attacking pops their own bubble.
        FwipServerHooks.onHurt((target, source, dmg) -> {
            // Fast path: nothing to pop while no entity is trapped.
            if (traps.isEmpty()) return dmg;
            // Only entity-caused or explosive damage pops, so fall, fire or drowning damage leaves
            // the bubble intact.
            if (traps.containsKey(target) && isHit(source) && hitsPop.on()) pop(target);
            // A trapped player hitting something else pops their own bubble; p != target leaves
            // self-damage out.
            if (source.getEntity() instanceof Player p && p != target && traps.containsKey(p) && insidePops.on()) pop(p);
            return dmg;
        });
        // A trapped player launching a projectile pops their own bubble.
        FwipServerHooks.onEntityJoin((e, level, fromDisk) -> {
            // fromDisk is excluded so projectiles loaded with a chunk don't pop their owner's
            // bubble.
            if (!fromDisk && !traps.isEmpty()
                    && e instanceof Projectile proj
                    && proj.getOwner() instanceof Player p && traps.containsKey(p)
                    && insidePops.on()) {
                pop(p);
            }
            // Always lets the entity join; this hook only observes.
            return true;
        });
        FwipServerHooks.onLevelTick(this::tickTraps);
        FwipServerHooks.onEntityLeave((e, level) -> {
            // Drops the trap and the movement hold when the entity leaves the level.
            if (e instanceof LivingEntity le && traps.remove(le) != null) MobControl.release(le, HOLD);
        });
        // Clears entries so entity references don't carry over after the server stops.
        FwipServerHooks.onServerStopped(s -> traps.clear());
    }

    public static @Nullable BubbleDart get() {
        return instance;
    }

    private Holder<MobEffect> holder() {
        Holder<MobEffect> h = cachedHolder;
        if (h == null) h = cachedHolder = effectHolder();
        return h;
    }

    /** A hit with a direct or causing entity, or an explosion, pops a bubble. */
    static boolean isHit(DamageSource source) {
        // False only when the source has no direct or causing entity and is not an explosion.
        return source.getDirectEntity() != null || source.getEntity() != null
                || source.is(DamageTypeTags.IS_EXPLOSION);
    }

    public boolean isBubbled(LivingEntity e) {
        Trap t = traps.get(e);
        return t != null && !t.popped;
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) return;
        // Too wide to cover with a bubble: slowness instead (config-tunable).
        if (t.getBbWidth() > maxWidth.d()) {
            t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
                    hit.duration(duration.i()), wideSlow.i() - 1), hit.shooter());
            return;
        }
        // Players use their own configured duration.
        int ticks = hit.targetIsPlayer() ? playerDuration.i() : hit.duration(duration.i());
        t.addEffect(new MobEffectInstance(holder(), ticks, 0), hit.shooter());
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return ParticleTypes.BUBBLE_POP;
    }

    @Override
    public boolean canBePulled(LivingEntity host, StuckDart dart) {
        // A trapped mob can't be pulled until its bubble is gone.
        return !traps.containsKey(host);
    }

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        // Block strike: a handful of small bubbles rising from the strike point.
        Vec3 p = hit.location();
        int n = blockBubbles.i();
        RandomSource r = hit.random();
        // With count 0, sendParticles treats the offsets as a velocity. Each bubble starts within
        // ±0.15 horizontally and 0.05–0.20 up, rising 0.03–0.05 per tick. onBlockBubbles 0 spawns
        // none.
        for (int i = 0; i < n; i++) {
            hit.level().sendParticles(SMALL_BUBBLE.get(),
                    p.x + (r.nextDouble() - 0.5) * 0.3,
                    p.y + 0.05 + r.nextDouble() * 0.15,
                    p.z + (r.nextDouble() - 0.5) * 0.3,
                    0, (r.nextDouble() - 0.5) * 0.02, 0.03 + r.nextDouble() * 0.02,
                    (r.nextDouble() - 0.5) * 0.02, 1.0);
        }
        hit.level().playSound(null, p.x, p.y, p.z, FwipSounds.BUBBLE_FORM.get(),
                SoundSource.NEUTRAL, 0.5f, 1.4f + r.nextFloat() * 0.3f);
        return BlockOutcome.STICK;
    }

    @Override
    public void effectAdded(LivingEntity e, int amplifier) {
        // If the float gravity modifier had to be installed just now, reapply
        // the effect's modifiers so this entity gets it too.
        if (installTemplate()) {
            holder().value().removeAttributeModifiers(e.getAttributes());
            holder().value().addAttributeModifiers(e.getAttributes(), amplifier);
        }
        // Trapping runs only on the server.
        if (e.level() instanceof ServerLevel sl) trap(sl, e, true);
    }

    /** Adds the float gravity modifier to the effect if missing; returns true if it was added. */
    private boolean installTemplate() {
        MobEffect eff = (MobEffect) effectEntry().get();
        // Array so the lambda can record the result.
        boolean[] present = {false};
        eff.createModifiers(0, (attr, mod) -> {
            if (attr.equals(Attributes.GRAVITY) && mod.id().equals(FLOAT_ID)) present[0] = true;
        });
        if (present[0]) return false;
        // ADD_MULTIPLIED_TOTAL with -1.0 multiplies gravity by (1 - 1) = 0 while the effect is
        // active. It is called at server start and on each effectAdded; the check above makes the
        // repeats do nothing.
        eff.addAttributeModifier(Attributes.GRAVITY, FLOAT_ID, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        return true;
    }

    @Override
    public void effectResumed(LivingEntity e, int amplifier) {
        // Resumed after a reload: re-anchor in place without a fresh rise.
        if (e.level() instanceof ServerLevel sl) trap(sl, e, false);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        // Effect ran out: pop FX unless already popped, then free the mob.
        Trap t = traps.get(e);
        // Entity has no trap, so there is nothing to pop or release.
        if (t == null) return;
        // A bubble already popped has played its FX.
        if (!t.popped) popFx(level, e, t);
        release(e);
    }

    /**
     * Trap {@code e} in a bubble. Does nothing if the entity is already in an
     * unpopped bubble.
     *
     * @param fresh true on the initial hit (full rise + VFX); false on a
     *              reload resume (re-anchor wherever the mob is now).
     */
    private void trap(ServerLevel level, LivingEntity e, boolean fresh) {
        // A popped trap still in the map may be replaced by a new one.
        if (traps.containsKey(e) && !traps.get(e).popped) return;

        // Dismount and drop any passengers before trapping.
        e.stopRiding();
        e.ejectPassengers();

        Trap t = new Trap();
        t.ax = e.getX(); t.ay = e.getY(); t.az = e.getZ();
        t.start = level.getGameTime();
        // Also checks the fluid 0.1 above the feet, which catches water that isInWater misses.
        t.water = e.isInWater() || level.getFluidState(
                BlockPos.containing(e.getX(), e.getY() + 0.1, e.getZ())).is(FluidTags.WATER);
        // On fresh hit: rise upward. In water, lift to just under the
        // surface. On dry land, just float up riseHeight. On reload
        // resume: hover in place (no rise height).
        double rise = fresh ? riseHeight.d() : 0.0;
        t.riseTo = t.ay + rise;
        // At least 1 tick.
        t.riseTicks = Math.max(1, riseTicks.i());
        if (t.water && fresh) {
            double surfaceY = surfaceAbove(level, e);
            // Target centre sits half a body height below the surface.
            t.riseTo = Math.max(t.ay, surfaceY - e.getBbHeight() * 0.5);
            // Scale rise ticks with distance, never below the configured ticks.
            double dist = t.riseTo - t.ay;
            // Example: riseTicks 30, riseHeight 3, dist 9 gives 30 * 9 / 3 = 90 ticks; dist 1
            // gives 10, raised to 30. riseHeight is floored at 0.1 to avoid dividing by zero.
            t.riseTicks = (int) Math.max(t.riseTicks, Math.round(t.riseTicks * dist / Math.max(0.1, riseHeight.d())));
        }
        traps.put(e, t);
        // Players get a different hold because the server doesn't move them in tickTraps.
        MobControl.hold(e, HOLD, e instanceof Player
                ? new MobControl.Hold(false, true, true)
                : new MobControl.Hold(false, true, false));

        // Spawn the render entity.
        DartBubble b = BUBBLE.get().create(level, EntitySpawnReason.TRIGGERED);
        // create can return null; the trap still works, only without the render bubble.
        if (b != null) {
            float size = (float) bubbleSize(e);
            b.setup(e, size, t.start, t.ay, t.riseTo, t.riseTicks, t.water);
            // Bubble bottom sits half its size below the body's mid-height, so it is centred on
            // the body.
            b.snapTo(e.getX(), e.getY() + e.getBbHeight() * 0.5 - size * 0.5, e.getZ());
            level.addFreshEntity(b);
            t.bubble = b;
        }

        if (fresh) {
            level.playSound(null, e.getX(), e.getY(), e.getZ(),
                    FwipSounds.BUBBLE_FORM.get(), SoundSource.NEUTRAL, 1.0f,
                    0.9f + FwipRandom.get(level).nextFloat() * 0.2f);
            level.sendParticles(ParticleTypes.BUBBLE_POP,
                    e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
                    12, e.getBbWidth() * 0.6, e.getBbHeight() * 0.5, e.getBbWidth() * 0.6, 0.02);
        }
    }

    /** Bubble size: the hitbox's space diagonal plus the configured margin,
     *  so the bubble encloses the whole body. */
    double bubbleSize(LivingEntity e) {
        double w = e.getBbWidth(), h = e.getBbHeight();
        // Example: width 0.6, height 1.8 gives sqrt(0.72 + 3.24) ≈ 1.99, plus margin 0.5 ≈ 2.49.
        return Math.sqrt(2 * w * w + h * h) + sizeMargin.d();
    }

    private double surfaceAbove(ServerLevel level, LivingEntity e) {
        BlockPos.MutableBlockPos p = BlockPos.containing(e.getX(), e.getY(), e.getZ()).mutable();
        // Checks up to ceil(surfaceSearch) + 1 blocks upward. If the feet block is not water, the
        // feet block Y is returned, so there is no rise. If all checked blocks are water, the Y
        // just past the last one is returned.
        int max = (int) Math.ceil(surfaceSearch.d());
        for (int i = 0; i <= max; i++) {
            if (!level.getFluidState(p).is(FluidTags.WATER)) return p.getY();
            p.move(0, 1, 0);
        }
        return p.getY();
    }

    /** The bubble's authored feet height at {@code age}: ease-out rise, then
     *  the hover bob. */
    public static double feetY(double anchorY, double riseTo, int riseTicks,
                               float age, double hoverBob, int bobPeriod) {
        // At age 0 this is anchorY; at age riseTicks it reaches riseTo.
        double y = anchorY + (riseTo - anchorY)
                * Movement1.easeOutCubic(age / Math.max(1.0, riseTicks));
        // sin(0) = 0, so the bob joins the end of the rise without a jump.
        if (age > riseTicks && bobPeriod > 0) {
            // Sine bob starting at the end of the rise.
            y += Math.sin((age - riseTicks) * Math.PI * 2 / bobPeriod) * hoverBob;
        }
        return y;
    }

    /** Hover-bob amplitude (config {@code look.hoverBob}). */
    public double hoverBob() {
        return hoverBob.d();
    }

    /** Hover-bob period in ticks (config {@code look.hoverBobPeriod}). */
    public int hoverBobTicks() {
        return hoverBobTicks.i();
    }

    private void tickTraps(ServerLevel level) {
        if (traps.isEmpty()) return;
        // Iterates over a copy because release removes entries during the loop.
        for (Map.Entry<LivingEntity, Trap> en : new ArrayList<>(traps.entrySet())) {
            LivingEntity e = en.getKey();
            Trap t = en.getValue();
            // The hook runs once per level, so entries in other levels are skipped; popped traps
            // are left for release.
            if (e.level() != level || t.popped) continue;
            if (e.isRemoved() || !e.isAlive()) { release(e); continue; }

            // Keep the trapped entity from taking fall damage or drowning.
            e.resetFallDistance();
            if (t.water || e.isUnderWater()) e.setAirSupply(e.getMaxAirSupply());

            // Ticks since the trap started.
            float age = level.getGameTime() - t.start;

            // Non-player mobs are moved to the anchor and authored height
            // each tick, with velocity cleared. Players are not moved here.
            if (!(e instanceof Player)) {
                double want = feetY(t.ay, t.riseTo, t.riseTicks, age, hoverBob.d(), hoverBobTicks.i());
                Vec3 nudge = new Vec3(t.ax - e.getX(), want - e.getY(), t.az - e.getZ());
                // Moves smaller than 1e-4 blocks are skipped. MoverType.SELF respects collisions,
                // so blocks can stop the move.
                if (nudge.lengthSqr() > 1.0e-8) e.move(MoverType.SELF, nudge);
                e.setDeltaMovement(Vec3.ZERO);
                // Flags the entity's forced position for sync to clients.
                e.needsSync = true;
            }

            // Bubble entity follows the trapped entity.
            DartBubble b = t.bubble;
            if (b != null && !b.isRemoved()) {
                // Same offset as snapTo in trap, so the bubble stays centred.
                b.setPos(e.getX(), e.getY() + e.getBbHeight() * 0.5 - b.size() * 0.5, e.getZ());
            }
        }
    }

    /** Pop whatever's bubbled in {@code e} — sound, splash burst, free them. */
    public void pop(LivingEntity e) {
        Trap t = traps.get(e);
        // Pops at most once per trap, and only on the server.
        if (t == null || t.popped || !(e.level() instanceof ServerLevel level)) return;
        // Play the pop FX, mark popped so effect removal doesn't repeat it,
        // then remove the effect and release.
        popFx(level, e, t);
        // Set before removeEffect so that effectEnded, reached through effect removal, skips
        // popFx. release handles an already-removed trap.
        t.popped = true;
        e.removeEffect(holder());
        release(e);
    }

    /** Pop FX only — sound, splash and bubble-pop particles. */
    private void popFx(ServerLevel level, LivingEntity e, Trap t) {
        // Falls back to the computed size when no render bubble was spawned.
        double size = t.bubble != null ? t.bubble.size() : bubbleSize(e);
        double cy = e.getY() + e.getBbHeight() * 0.5;
        level.playSound(null, e.getX(), cy, e.getZ(),
                FwipSounds.BUBBLE_POP.get(), SoundSource.NEUTRAL, 1.0f,
                0.9f + FwipRandom.get(level).nextFloat() * 0.25f);
        level.sendParticles(ParticleTypes.SPLASH,
                e.getX(), cy, e.getZ(),
                40, size * 0.35, size * 0.35, size * 0.35, 0.2);
        level.sendParticles(ParticleTypes.BUBBLE_POP,
                e.getX(), cy, e.getZ(),
                16, size * 0.4, size * 0.4, size * 0.4, 0.05);
    }

    private void release(LivingEntity e) {
        // MobControl.release runs even when no trap was found.
        Trap t = traps.remove(e);
        MobControl.release(e, HOLD);
        if (t != null && t.bubble != null) t.bubble.discard();
        // Clear fall distance once more on release.
        e.resetFallDistance();
    }

    @Override
    public int defaultDuration() { return duration.i(); }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // ticks is used as given, without player handling; stacks is ignored and the amplifier is
        // always 0.
        target.addEffect(new MobEffectInstance(holder(), ticks, 0), shooter);
    }

    @Override
    public void clearEffect(LivingEntity target) {
        // A trapped target is popped, which plays the FX and releases it; otherwise only the
        // effect is removed.
        if (traps.containsKey(target)) pop(target);
        else target.removeEffect(holder());
    }

    /** Trap anchor (x, rise target, z) for {@code e}, or null. */
    public @Nullable Vec3 anchor(LivingEntity e) {
        Trap t = traps.get(e);
        // Returns riseTo as y, not the current bobbing height.
        return t == null ? null : new Vec3(t.ax, t.riseTo, t.az);
    }
}
