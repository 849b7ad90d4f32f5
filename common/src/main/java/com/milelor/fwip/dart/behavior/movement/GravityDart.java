package com.milelor.fwip.dart.behavior.movement;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.mixin.movement1.GravityMobAccessor;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Gravity Dart: the struck entity gets heavier.
 *
 * stronger gravity, so it falls faster.
 * a higher fall-damage multiplier, so landings hurt more.
 * a lower jump, solved against the stronger gravity so the apex matches the configured height factor.
 * flying mobs are "grounded": their flying navigation and move control are swapped for ground ones,
 * gravity is forced on, rising is capped, and they walk at a configured slow speed.
 * players lose elytra gliding.
 * landings after a long enough fall play a thud and a dust burst; falling-dust particles trail the target.
 */
public final class GravityDart extends DartBehavior {

    /**
     * Modifier ids on the effect's templates. installTemplates re-adds templates under these ids
     * and ground/restore remove WALK_ID, so renaming one leaves the old modifier behind.
     */
    public static final Identifier GRAVITY_ID = Fwip.id("gravity_dart_gravity");
    public static final Identifier FALL_ID = Fwip.id("gravity_dart_fall_damage");
    public static final Identifier JUMP_ID = Fwip.id("gravity_dart_jump");
    /** Movement-speed modifier that slows grounded fliers to the configured walk speed. */
    public static final Identifier WALK_ID = Fwip.id("gravity_dart_flier_walk");

    public static final String VISUAL = "fwip:heavy";

    /** Vanilla jump velocity, gravity per tick and vertical drag per tick. */
    static final double BASE_JUMP = 0.42;
    /**
     * BASE_GRAVITY and VERTICAL_DRAG drive the apex simulation. The jump solve is only right while
     * they match the per-tick arc the game really runs.
     */
    static final double BASE_GRAVITY = 0.08;
    static final double VERTICAL_DRAG = 0.98;

    // -- config: read live, so changes apply without a restart.

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    /**
     * 200 ticks is 10 seconds at 20 ticks per second.
     */
    private final ConfigValue.Int duration = onMob.ticks("duration", 200);
    /**
     * Stored on the template as multiplier - 1 under ADD_MULTIPLIED_TOTAL, so the default 2.0
     * becomes +1.0, which doubles gravity.
     */
    private final ConfigValue.Dbl gravityMultiplier = onMob.multiplier("gravityMultiplier", 2.0);
    private final ConfigValue.Dbl fallDamageMultiplier = onMob.multiplier("fallDamageMultiplier", 1.5);
    /**
     * Target apex as a fraction of a normal jump: 0.3 gives 30% of the usual height under the
     * boosted gravity.
     */
    private final ConfigValue.Dbl jumpHeightMultiplier = onMob.multiplier("jumpHeightMultiplier", 0.3);
    private final ConfigValue.Bool groundFliers = onMob.bool("groundFliers", true);
    private final ConfigValue.Dbl flierWalkSpeed = onMob.number("flierWalkSpeed", 0.25, 0.0, 4.0,
            ConfigValue.Unit.BLOCKS_PER_TICK);
    private final ConfigValue.Bool stopsGliding = cfg.section("players").bool("stopsGliding", true);
    private final ConfigSpec.Builder fx = cfg.section("feedback");
    private final ConfigValue.Int dustInterval = fx.integer("dustInterval", 3, 1, 200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Dbl thudFall = fx.blocks("thudFallDistance", 1.5);
    private final ConfigValue.Bool thuds = fx.bool("thudSounds", true);

    /** Last constructed instance; lets the static hooks reach the config. */
    private static @Nullable GravityDart instance;

    /** Cached registry holder for this effect (see {@link #holder()}). */
    private @Nullable Holder<MobEffect> cachedHolder;

    /** What grounding replaced on a mob, put back when the grounding ends. */
    static final class Grounded {
        @Nullable PathNavigation navigation;
        @Nullable MoveControl<?> moveControl;
        boolean noGravity;
        double lastVy;
        boolean hasLastVy;
    }

    /** Grounding state by entity. */
    private static final Map<LivingEntity, Grounded> GROUNDED = new IdentityHashMap<>();

    /** Fall-distance tracks for landing sounds. */
    private final Map<LivingEntity, double[]> falls = new IdentityHashMap<>();

    public GravityDart() {
        super(DartTypes.GRAVITY);
        registerEffect(MobEffectCategory.HARMFUL, 0x4A4A52);
        // Each construction overwrites this, so the static hooks always see the newest instance.
        instance = this;
        FwipServerHooks.onServerStarting(s -> installTemplates());
        FwipServerHooks.onLevelTick(this::endOfTick);
        FwipServerHooks.onEntityLeave((e, level) -> {
            if (e instanceof LivingEntity l) {
                falls.remove(l);
                Grounded g = GROUNDED.remove(l);
                if (g != null) {
                    restore(l, g);
                }
            }
        });
        // Entries are dropped without restore here.
        FwipServerHooks.onServerStopped(s -> GROUNDED.clear());
    }

    public static @Nullable GravityDart get() {
        return instance;
    }

    /** The effect's registry holder, resolved once. */
    private Holder<MobEffect> holder() {
        Holder<MobEffect> h = cachedHolder;
        if (h == null) {
            h = cachedHolder = effectHolder();
        }
        return h;
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) {
            return;
        }
        // Amplifier is always 0, and the shooter is passed as the effect's source.
        t.addEffect(new MobEffectInstance(holder(), hit.duration(duration.i()), 0), hit.shooter());
        if (thuds.on()) {
            hit.level().playSound(null, t.getX(), t.getY(), t.getZ(), FwipSounds.GRAVITY_THUD.get(),
                    SoundSource.NEUTRAL, 0.8F, 0.7F);
        }
        dust(hit.level(), t, 10);
    }

    /** Falling gravel dust shown when the target is immune. */
    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.GRAVEL.defaultBlockState());
    }

    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        return true;
    }

    @Override
    public void effectAdded(LivingEntity e, int amplifier) {
        // installTemplates returns true only when a template value changed. The existing modifiers
        // are then removed before re-adding, so the mob picks up the new amounts instead of
        // keeping the old ones.
        if (installTemplates()) {
            // The config changed since the templates were last installed: re-seat the
            // modifiers so this mob gets the new values.
            holder().value().removeAttributeModifiers(e.getAttributes());
            holder().value().addAttributeModifiers(e.getAttributes(), amplifier);
        }
        start(e);
    }

    /** The entity already carries the effect: same start work as a fresh hit, without re-adding the effect. */
    @Override
    public void effectResumed(LivingEntity e, int amplifier) {
        start(e);
    }

    private void start(LivingEntity e) {
        DartDataManager.setVisual(e, VISUAL, 1);
        if (stopsGliding.on() && e instanceof Player p && p.isFallFlying()) {
            p.stopFallFlying();
        }
        if (groundFliers.on() && e instanceof Mob mob && isFlier(mob)) {
            ground(mob);
        }
    }

    /** Read live: config changes apply to mobs already carrying the effect. */
    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        // Players who start gliding after the hit lose it on their next tick.
        if (stopsGliding.on() && e instanceof Player p && p.isFallFlying()) {
            p.stopFallFlying();
        }
        // Math.max keeps the modulo from dividing by zero.
        if (e.tickCount % Math.max(1, dustInterval.i()) == 0) {
            dust(level, e, 1);
        }
        // Landing: thud + small dust burst once the fall was long enough.
        double[] fall = falls.computeIfAbsent(e, k -> new double[]{0.0});
        if (!e.onGround()) {
            fall[0] = Math.max(fall[0], e.fallDistance);
        } else if (fall[0] > 0.0) {
            if (fall[0] >= thudFall.d()) {
                if (thuds.on()) {
                    level.playSound(null, e.getX(), e.getY(), e.getZ(), FwipSounds.GRAVITY_THUD.get(), SoundSource.NEUTRAL,
                            (float) Math.min(1.0, 0.4 + fall[0] * 0.1), 0.8F + FwipRandom.get(level).nextFloat() * 0.2F);
                }
                dust(level, e, 6);
            }
            // Reset on every landing, so short hops below the threshold never add up into a thud.
            fall[0] = 0.0;
        }
    }

    /** Clears the visual, plays a release puff and undoes any grounding. */
    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        falls.remove(e);
        DartDataManager.clearVisual(e, VISUAL);
        if (e.isAlive()) {
            level.sendParticles(ParticleTypes.CLOUD, e.getX(), e.getY() + 0.1, e.getZ(),
                    6, e.getBbWidth() * 0.35, 0.05, e.getBbWidth() * 0.35, 0.02);
            if (thuds.on()) {
                level.playSound(null, e.getX(), e.getY(), e.getZ(), FwipSounds.GRAVITY_THUD.get(), SoundSource.NEUTRAL, 0.35F, 1.7F);
            }
        }
        // Restore runs whether or not the entity is alive, so a dead mob's navigation is still put
        // back.
        Grounded g = GROUNDED.remove(e);
        if (g != null) {
            restore(e, g);
        }
    }

    private static void dust(ServerLevel level, LivingEntity e, int count) {
        level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.GRAVEL.defaultBlockState()),
                e.getX(), e.getY() + e.getBbHeight() * 0.6, e.getZ(), count, e.getBbWidth() * 0.35, e.getBbHeight() * 0.3, e.getBbWidth() * 0.35, 0.0);
    }

    // -- attribute templates on the effect, kept in line with the config.

    /**
     * Installs (or corrects) the three attribute modifier templates on the effect so they carry the current config.
     * @return whether any template value actually changed.
     */
    private boolean installTemplates() {
        MobEffect effect = effectEntry().get();
        // ADD_MULTIPLIED_TOTAL scales by (1 + amount), so each template stores multiplier - 1.
        boolean gravityChanged = template(effect, Attributes.GRAVITY, GRAVITY_ID, gravityMultiplier.d() - 1.0);
        boolean fallChanged = template(effect, Attributes.FALL_DAMAGE_MULTIPLIER, FALL_ID, fallDamageMultiplier.d() - 1.0);
        // The jump edit is solved against the boosted gravity so the apex lands at the configured height factor.
        boolean jumpChanged = template(effect, Attributes.JUMP_STRENGTH, JUMP_ID, jumpFactor(jumpHeightMultiplier.d(), gravityMultiplier.d()) - 1.0);
        return gravityChanged || fallChanged || jumpChanged;
    }

    private static boolean template(MobEffect effect, Holder<Attribute> attr, Identifier id, double amount) {
        // NaN never equals any amount, so a template that is not on the effect yet is always
        // installed.
        var current = new double[]{Double.NaN};
        // createModifiers at amplifier 0 lists the templates currently on the effect, so the
        // stored amount can be compared.
        effect.createModifiers(0, (at, mod) -> {
            if (at.equals(attr) && mod.id().equals(id)) {
                current[0] = mod.amount();
            }
        });
        if (current[0] == amount) {
            return false;
        }
        effect.addAttributeModifier(attr, id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        return true;
    }

    /**
     * The jump-strength factor whose apex under the multiplied gravity equals the normal jump's
     * apex scaled by {@code heightFactor}: bisects the launch velocity against the simulated apex
     * and returns it relative to the vanilla jump velocity. Returns 0 for a non-positive target height.
     */
    public static double jumpFactor(double heightFactor, double gravityFactor) {
        double normal = apex(BASE_JUMP, BASE_GRAVITY);
        double want = normal * heightFactor;
        double gravity = BASE_GRAVITY * gravityFactor;
        // A zero or negative height factor yields 0, giving a template of -1, which removes jump
        // strength entirely.
        if (want <= 0.0) {
            return 0.0;
        }
        // apex is monotonic in v0, so bisect the v0 that lands it on `want`.
        double lo = 0.0;
        // With 4.0 as the upper bound, a target higher than apex(4.0, gravity) settles at 4.0.
        double hi = 4.0;
        // 48 halvings shrink the 4.0-wide range to about 1.4e-14.
        for (int i = 0; i < 48; i++) {
            double mid = (lo + hi) * 0.5;
            if (apex(mid, gravity) < want) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        // Expressed relative to BASE_JUMP: height factor 1 with gravity factor 1 gives about 1.0.
        return (lo + hi) * 0.5 / BASE_JUMP;
    }

    /** Simulates the per-tick jump arc (apex of accumulated upward displacement). */
    public static double apex(double v0, double g) {
        double y = 0.0;
        double v = v0;
        // The 1000-tick cap ends the loop when gravity is zero or negative, where v would shrink
        // but never reach zero.
        for (int i = 0; i < 1000 && v > 0.0; i++) {
            y += v;
            // Gravity is subtracted before drag is applied, the same order as the simulated
            // per-tick update.
            v = (v - g) * VERTICAL_DRAG;
        }
        return y;
    }

    public static boolean isFlier(Mob mob) {
        return mob.is(FwipTags.FLYING)
                || mob.getNavigation() instanceof FlyingPathNavigation
                || mob.getMoveControl() instanceof FlyingMoveControl;
    }

    /** Whether the entity is currently grounded by this dart. */
    public static boolean isGrounded(LivingEntity e) {
        // The isEmpty check skips the map lookup in the common case where nothing is grounded.
        return !GROUNDED.isEmpty() && GROUNDED.containsKey(e);
    }

    private void ground(Mob mob) {
        // A mob that is already grounded keeps its first saved originals. Re-grounding it would
        // record the ground navigation as the original.
        if (GROUNDED.containsKey(mob) || !(mob.level() instanceof ServerLevel level)) {
            return;
        }
        var g = new Grounded();
        g.noGravity = mob.isNoGravity();
        PathNavigation nav = mob.getNavigation();
        MoveControl<?> move = mob.getMoveControl();
        GravityMobAccessor acc = (GravityMobAccessor) mob;
        // Swap in ground navigation and a plain move control, remembering the originals.
        // stop() clears the old path so it isn't resumed later against stale state.
        if (!(nav instanceof GroundPathNavigation)) {
            g.navigation = nav;
            nav.stop();
            acc.fwip$setNavigation(new GroundPathNavigation(mob, level));
        }
        // This compares exact classes, so any subclass of MoveControl is also swapped out.
        if (move.getClass() != MoveControl.class) {
            g.moveControl = move;
            acc.fwip$setMoveControl(new MoveControl(mob));
        }
        mob.setNoGravity(false); // many fliers run without gravity
        mob.yya = 0.0F;          // cancel any upward acceleration queued this tick
        // Only downward speed is kept, so a mob that was rising when hit can't go on rising.
        g.lastVy = Math.min(0.0, mob.getDeltaMovement().y);
        g.hasLastVy = true;
        // Slow the grounded flier down to the configured walk speed.
        AttributeInstance speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        // Speed is only ever lowered, and a zero base is skipped to avoid dividing by it. With
        // base 0.6 and walk 0.25, the amount is 0.25/0.6 - 1 ≈ -0.583, giving a total of 0.25.
        if (speed != null && speed.getBaseValue() > flierWalkSpeed.d() && speed.getBaseValue() > 0.0) {
            // Removed first so the add never meets an existing modifier under the same id.
            speed.removeModifier(WALK_ID);
            speed.addTransientModifier(new AttributeModifier(WALK_ID,
                    flierWalkSpeed.d() / speed.getBaseValue() - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        GROUNDED.put(mob, g);
    }

    private static void restore(LivingEntity e, Grounded g) {
        if (e instanceof Mob mob) {
            GravityMobAccessor acc = (GravityMobAccessor) mob;
            // Runs before navigation is swapped back, so the path being stopped is the ground one.
            mob.getNavigation().stop(); // ground path must not be ticked against the restored flying navigation
            if (g.navigation != null) {
                acc.fwip$setNavigation(g.navigation);
            }
            if (g.moveControl != null) {
                acc.fwip$setMoveControl(g.moveControl);
            }
            mob.setNoGravity(g.noGravity);
        }
        // Applied to every living entity, not just mobs, so the walk modifier never outlives the
        // grounding.
        AttributeInstance speed = e.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(WALK_ID);
        }
    }

    // -- travel hooks: called before and after each travel tick of a living entity.

    /** Before travel, grounded entities only: forces gravity and physics on and caps upward motion. */
    public static void beforeGroundedTravel(LivingEntity e) {
        Grounded g = GROUNDED.get(e);
        if (g == null) {
            return;
        }
        // Forced again on every tick because the mob's own logic may switch gravity or physics
        // back off.
        if (e.isNoGravity()) {
            e.setNoGravity(false);
        }
        e.noPhysics = false;
        e.yya = 0.0F;
        Vec3 v = e.getDeltaMovement();
        double vy = v.y;
        if (!e.onGround()) {
            // Air: never rise faster than last tick; falling is untouched.
            if (g.hasLastVy && vy > g.lastVy) {
                vy = g.lastVy;
            }
        } else {
            // Ground: at most a normal jump (jump strength plus jump boost).
            double max = e.getAttributeValue(Attributes.JUMP_STRENGTH) + e.getJumpBoostPower();
            if (vy > max) {
                vy = max;
            }
        }
        if (vy != v.y) {
            e.setDeltaMovement(v.x, vy, v.z);
        }
    }

    /** After travel, grounded entities only: remembers the vertical speed for the next tick's cap. */
    public static void afterGroundedTravel(LivingEntity e) {
        Grounded g = GROUNDED.get(e);
        if (g == null) {
            return;
        }
        // Recorded after travel, so the next tick's cap uses the speed actually reached, including
        // any fall.
        g.lastVy = e.getDeltaMovement().y;
        g.hasLastVy = true;
    }

    /** End-of-tick safety net for grounded entities in this level: drops removed ones, caps rising and forces gravity back on. */
    private void endOfTick(ServerLevel level) {
        if (GROUNDED.isEmpty()) {
            return;
        }
        // Snapshot, since removed entities are taken out of GROUNDED while iterating.
        for (var entry : new ArrayList<>(GROUNDED.entrySet())) {
            LivingEntity e = entry.getKey();
            Grounded g = entry.getValue();
            // The hook runs once per level, so entities in other levels are left for their own
            // level's pass.
            if (e.level() != level) {
                continue;
            }
            // Removed entities are dropped without restore.
            if (e.isRemoved()) {
                GROUNDED.remove(e);
                continue;
            }
            Vec3 v = e.getDeltaMovement();
            if (!e.onGround() && g.hasLastVy && v.y > g.lastVy) {
                e.setDeltaMovement(v.x, g.lastVy, v.z);
            }
            if (e.isNoGravity()) {
                e.setNoGravity(false);
            }
        }
    }

    /** Whether the entity may not glide: the option is on and it carries this effect. Cheap checks come first. */
    public static boolean blocksGliding(LivingEntity e) {
        GravityDart d = instance;
        // The no-effects and config checks come before the registry lookup.
        if (d == null || e.getActiveEffectsMap().isEmpty() || !d.stopsGliding.on()) {
            return false; // no active effects: nothing can be holding it (typical case)
        }
        Holder<MobEffect> h = d.effectHolder();
        return h != null && e.hasEffect(h);
    }

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        target.addEffect(new MobEffectInstance(holder(), ticks, 0), shooter);
    }

    /** The jump-strength factor for the current config. */
    public double currentJumpFactor() {
        return jumpFactor(jumpHeightMultiplier.d(), gravityMultiplier.d());
    }
}
