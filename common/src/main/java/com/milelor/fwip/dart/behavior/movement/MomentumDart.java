package com.milelor.fwip.dart.behavior.movement;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipCommon;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * MOMENTUM DART — slippery movement. The server side is one hidden effect driving two attribute
 * modifiers: FRICTION_MODIFIER and AIR_DRAG_MODIFIER. Wall and creature impacts hurt and bounce
 * the slider, and fast movement throws speed lines.
 */
public final class MomentumDart extends DartBehavior {
    public static final Identifier FRICTION_ID = Fwip.id("momentum_dart_friction");
    public static final Identifier DRAG_ID = Fwip.id("momentum_dart_air_drag");
    public static final String VISUAL = "fwip:momentum";

    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SPEED_LINE =
            FwipParticles.simple("speed_line");

    public static @Nullable MomentumDart get() {
        return instance;
    }

    // ——— config ———

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 200);
    private final ConfigValue.Dbl frictionMultiplier = onMob.multiplier("frictionMultiplier", 0.0);
    private final ConfigValue.Dbl dragMultiplier = onMob.multiplier("airDragMultiplier", 0.0);

    private final ConfigSpec.Builder impacts = cfg.section("impacts");
    private final ConfigValue.Dbl impactSpeed = impacts.number("impactSpeed", 0.5, 0d, 10d, ConfigValue.Unit.BLOCKS_PER_TICK);
    private final ConfigValue.Dbl damagePerSpeed = impacts.multiplier("damagePerSpeed", 4.0);
    private final ConfigValue.Dbl bounce = impacts.multiplier("bounceSpeed", 0.5);
    private final ConfigValue.Int creatureHitCooldown = impacts.ticks("creatureHitCooldown", 10);

    private final ConfigSpec.Builder fx = cfg.section("feedback");
    private final ConfigValue.Dbl speedLineSpeed = fx.number("speedLineSpeed", 0.15, 0d, 10d, ConfigValue.Unit.BLOCKS_PER_TICK);
    private final ConfigValue.Bool thuds = fx.bool("thudSounds", true);

    private static @Nullable MomentumDart instance;

    public MomentumDart() {
        super(DartTypes.MOMENTUM);
        registerEffect(MobEffectCategory.HARMFUL, 0xE98A35);
        instance = this;

        // Templates are installed when the server starts, so they exist before any entity gets the
        // effect.
        FwipServerHooks.onServerStarting(server -> installTemplates());

        FwipServerHooks.onKnockback(this::knockback);

        // Both maps are keyed by entity identity. Dropping entries on leave stops them from
        // holding removed entities.
        FwipServerHooks.onEntityLeave((e, level) -> {
            if (e instanceof LivingEntity l) {
                lastMotion.remove(l);
                causes.remove(l);
            }
        });
        FwipServerHooks.onServerStopped(s -> {
            lastMotion.clear();
            causes.clear();
            recentHits.clear();
        });
    }

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) {
            return;
        }
        slide(t, hit.shooter(), hit.duration(duration.i()));
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        slide(target, shooter, ticks);
    }

    public void slide(LivingEntity t, @Nullable Entity shooter, int ticks) {
        // Always amplifier 0, so stacks are ignored.
        t.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
        if (shooter != null) {
            // A later slide with no shooter keeps the earlier cause.
            causes.put(t, shooter.getUUID());
        }
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return SPEED_LINE.get();
    }

    public boolean isSliding(LivingEntity e) {
        Holder<net.minecraft.world.effect.MobEffect> h = effectHolder();
        return h != null && e.hasEffect(h);
    }

    // ——— the slippery mechanic ———

    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        // Every tick is needed so lastMotion always holds the previous tick's movement for stop
        // detection.
        return true;
    }

    @Override
    public void effectAdded(LivingEntity e, int amplifier) {
        if (installTemplates()) {
            Movement2Templates.reapply(e, effectHolder(), amplifier);
        }
        DartDataManager.setVisual(e, VISUAL, 1);
    }

    @Override
    public void effectResumed(LivingEntity e, int amplifier) {
        DartDataManager.setVisual(e, VISUAL, 1);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        DartDataManager.clearVisual(e, VISUAL);
        lastMotion.remove(e);
        causes.remove(e);
    }

    /**
     * Installs the friction and air-drag modifier templates; true if either was set.
     */
    private boolean installTemplates() {
        // The stored amount is the configured multiplier minus one, so the default 0.0 gives -1.0
        // and a multiplier of 1.0 gives 0.0.
        boolean frictionSet = Movement2Templates.template(
                effectEntry().get(), Attributes.FRICTION_MODIFIER, FRICTION_ID, frictionMultiplier.d() - 1d);
        boolean dragSet = Movement2Templates.template(
                effectEntry().get(), Attributes.AIR_DRAG_MODIFIER, DRAG_ID, dragMultiplier.d() - 1d);
        // Both template calls have already run before this, so a true from the friction call never
        // skips the drag call.
        return frictionSet || dragSet;
    }

    // ——— momentum physics ———

    /** Last tick's movement per entity, to detect a wall stopping it. */
    private final Map<LivingEntity, Vec3> lastMotion = new IdentityHashMap<>();

    /** Who started this slide, so collision damage can be attributed back to them. */
    private final Map<LivingEntity, UUID> causes = new IdentityHashMap<>();

    /** Per creature-pair collision cooldown, so two sliders don't ping-pong every tick. */
    private final Map<Long, Long> recentHits = new HashMap<>();

    /** The entity's movement: known movement for a server player, delta movement otherwise. */
    static Vec3 motion(LivingEntity e) {
        return e instanceof ServerPlayer sp ? sp.getKnownMovement() : e.getDeltaMovement();
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        Vec3 now = motion(e);
        Vec3 before = lastMotion.get(e);
        boolean hit = false;

        // A wall impact needs a horizontal collision and a known previous motion.
        if (before != null && e.horizontalCollision) {
            hit = wallImpact(level, e, before, now);
        }
        // At most one impact per tick: a wall hit skips the creature check.
        if (!hit) {
            creatureImpact(level, e, now);
        }

        // Motion is read again because an impact above may have set a new delta movement. Storing
        // the pre-impact value would make the next tick see a stop that was really a bounce.
        lastMotion.put(e, motion(e));
        speedLines(level, e, motion(e));
    }

    /**
     * A wall stopped the slider. Damage scales with the horizontal speed that was lost, and
     * non-players bounce back. Returns whether an impact happened.
     */
    private boolean wallImpact(ServerLevel level, LivingEntity e, Vec3 before, Vec3 now) {
        // An axis counts as stopped when it was moving faster than 0.001 and now keeps under a
        // quarter of that speed. For example, 0.8 falling to 0.1 is a stop, since 0.1 is under
        // 0.2.
        boolean xStopped = Math.abs(before.x) > 1.0e-3 && Math.abs(now.x) < Math.abs(before.x) * 0.25;
        boolean zStopped = Math.abs(before.z) > 1.0e-3 && Math.abs(now.z) < Math.abs(before.z) * 0.25;
        if (!xStopped && !zStopped) {
            return false;
        }
        // Only stopped axes count. Before (0.6, y, 0.8) with just x stopped gives 0.6, and with
        // both stopped gives 1.0. At the default 4.0 per speed that is 2.4 or 4.0 damage.
        double speed = Math.sqrt((xStopped ? before.x * before.x : 0) + (zStopped ? before.z * before.z : 0));
        // At or below the threshold this returns false, so the creature check still runs this
        // tick.
        if (speed <= impactSpeed.d()) {
            return false;
        }
        float dmg = (float) (speed * damagePerSpeed.d());
        // Contact sits at half height just past the hitbox edge in the direction of travel.
        Vec3 normal = new Vec3(xStopped ? -Math.signum(before.x) : 0, 0, zStopped ? -Math.signum(before.z) : 0);
        Vec3 contact = e.position().add(0, e.getBbHeight() * 0.5, 0)
                .subtract(normal.scale(e.getBbWidth() * 0.5 + 0.2));
        thud(level, e, contact, speed, level.getBlockState(BlockPos.containing(contact)));
        e.hurtServer(level, impactSource(level, e, null), dmg);
        if (!(e instanceof Player)) {
            // A stopped axis is reversed and scaled by bounce: before.x 0.8 at 0.5 becomes -0.4.
            // Other axes keep their current motion.
            Vec3 v = new Vec3(
                    xStopped ? -before.x * bounce.d() : now.x,
                    now.y,
                    zStopped ? -before.z * bounce.d() : now.z);
            e.setDeltaMovement(v);
            e.needsSync = true;
        }
        // Players take the hit but are not bounced off walls.
        return true;
    }

    /**
     * The slider ran into something alive. The nearest entity in this tick's path that is off
     * cooldown is hit; both take damage scaled by the slider's horizontal speed, and the slider
     * bounces back.
     */
    private void creatureImpact(ServerLevel level, LivingEntity e, Vec3 v) {
        double speed = v.horizontalDistance();
        if (speed <= impactSpeed.d()) {
            return;
        }
        // Own hitbox swept along this tick's horizontal travel.
        AABB swept = e.getBoundingBox().expandTowards(v.x, 0, v.z).inflate(0.05);
        LivingEntity other = null;
        double best = Double.MAX_VALUE;
        long now = level.getGameTime();
        for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class, swept,
                candidate -> candidate != e && candidate.isAlive() && !candidate.isSpectator()
                        && !e.isPassengerOfSameVehicle(candidate) && candidate.getVehicle() != e
                        && e.getVehicle() != candidate)) {
            Long last = recentHits.get(pair(e, o));
            // The cooldown is measured in game ticks, 10 by default. Candidates still on cooldown
            // are skipped, not just deprioritised.
            if (last != null && now - last < creatureHitCooldown.i()) {
                continue;
            }
            // Nearest candidate wins, so only one entity is hit per tick.
            double d = o.distanceToSqr(e);
            if (d < best) {
                best = d;
                other = o;
            }
        }
        if (other == null) {
            return;
        }
        // Only the chosen entity's pair gets a new timestamp.
        recentHits.put(pair(e, other), now);
        // Entries older than 200 ticks are pruned only once the map passes 256 entries. If all
        // entries are recent, it can stay above that size.
        if (recentHits.size() > 256) {
            recentHits.entrySet().removeIf(en -> now - en.getValue() > 200);
        }

        // Both sides take the same damage, computed from the slider's horizontal speed only.
        float dmg = (float) (speed * damagePerSpeed.d());
        Vec3 contact = e.position().add(other.position()).scale(0.5)
                .add(0, Math.min(e.getBbHeight(), other.getBbHeight()) * 0.5, 0);
        thud(level, e, contact, speed, null);
        // The struck entity has the slider as the direct source. The slider's own damage is
        // credited only to whoever started the slide.
        other.hurtServer(level, impactSource(level, e, e), dmg);
        e.hurtServer(level, impactSource(level, e, null), dmg);
        // The whole horizontal velocity is reversed, not just one axis, and the vertical motion is
        // kept.
        Vec3 back = new Vec3(-v.x * bounce.d(), v.y, -v.z * bounce.d());
        e.setDeltaMovement(back);
        e.needsSync = true;
        // Players also need their velocity synced explicitly.
        if (e instanceof Player) {
            e.syncVelocity = true;
        }
    }

    private static long pair(Entity a, Entity b) {
        // The high 32 bits hold the larger id and the low 32 bits the smaller, so the key is the
        // same in either order. The mask stops a negative low id from sign-extending over the high
        // bits.
        int hi = Math.max(a.getId(), b.getId());
        int lo = Math.min(a.getId(), b.getId());
        return ((long) hi << 32) ^ (lo & 0xffffffffL);
    }

    /**
     * Impact damage source, credited to whoever started the slide. With a direct entity, that
     * entity is the direct source and also the fallback cause.
     */
    private DamageSource impactSource(ServerLevel level, LivingEntity target, @Nullable Entity direct) {
        UUID cause = causes.get(target);
        // If the starter is gone from this level, by is null. Without a direct entity, the source
        // then has no entity at all.
        Entity by = cause != null ? level.getEntity(cause) : null;
        if (direct != null) {
            return FwipDamageTypes.source(level, FwipDamageTypes.IMPACT, direct, by != null ? by : direct);
        }
        return FwipDamageTypes.source(level, FwipDamageTypes.IMPACT, by, by);
    }

    private void thud(ServerLevel level, LivingEntity e, Vec3 at, double speed, @Nullable BlockState wall) {
        RandomSource r = FwipRandom.get(level);
        if (thuds.on()) {
            level.playSound(null, at.x, at.y, at.z, FwipSounds.MOMENTUM_THUD.get(), SoundSource.NEUTRAL,
                    (float) Math.min(2.0, 0.6 + speed * 0.5), 0.85f + r.nextFloat() * 0.2f);
        }
        // Speed 1.0 gives 18 particles, with the cap at 30. The poof below uses a third of that,
        // and at least 3.
        int n = (int) Math.min(30, 8 + speed * 10);
        // Creature impacts pass null, so only wall impacts throw block particles.
        if (wall != null && !wall.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, wall), at.x, at.y, at.z, n,
                    0.15, e.getBbHeight() * 0.3, 0.15, 0.15);
        }
        level.sendParticles(ParticleTypes.POOF, at.x, at.y, at.z, Math.max(3, n / 3),
                0.2, e.getBbHeight() * 0.25, 0.2, 0.03);
    }

    /** Speed streaks trailing behind a fast slide. */
    private void speedLines(ServerLevel level, LivingEntity e, Vec3 v) {
        double speed = v.length();
        if (speed < speedLineSpeed.d()) {
            return;
        }
        RandomSource r = FwipRandom.get(level);
        int n = speed > 0.6 ? 2 : 1;
        Vec3 dir = v.scale(1.0 / speed);
        for (int i = 0; i < n; i++) {
            double side = (r.nextDouble() - 0.5) * e.getBbWidth();
            double up = 0.15 + r.nextDouble() * Math.max(0.2, e.getBbHeight() - 0.3);
            Vec3 across = new Vec3(-dir.z, 0, dir.x);
            Vec3 p = e.position().add(across.scale(side)).add(0, up, 0)
                    .subtract(dir.scale(e.getBbWidth() * 0.5 + 0.1));
            // A count of 0 sends one particle that uses dir as its velocity, scaled by speed.
            level.sendParticles(SPEED_LINE.get(), p.x, p.y, p.z, 0, dir.x, dir.y, dir.z, speed);
        }
    }

    /**
     * While sliding on the server, knockback is applied on top of the current motion instead of
     * the default handling, and null is returned to cancel the original; otherwise it passes
     * through unchanged.
     */
    private FwipCommon.@Nullable Knockback knockback(LivingEntity e, @Nullable Entity attacker, FwipCommon.Knockback kb) {
        if (!isSliding(e) || !(e.level() instanceof ServerLevel)) {
            return kb;
        }
        double power = kb.strength() * FeatherDart.knockbackMultiplier(e);
        power *= 1.0 - e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        // A knockback resistance of 1 or more leaves no power. Null then cancels the knockback
        // with no push at all.
        if (power <= 0) {
            return null;
        }
        double xd = kb.ratioX(), zd = kb.ratioZ();
        // A near-zero direction is replaced by a random one within ±0.01, so normalize has
        // something to scale.
        if (xd * xd + zd * zd < 1.0e-5) {
            RandomSource r2 = FwipRandom.get(e.level());
            xd = (r2.nextDouble() - r2.nextDouble()) * 0.01;
            zd = (r2.nextDouble() - r2.nextDouble()) * 0.01;
        }
        Vec3 push = new Vec3(xd, 0, zd).normalize().scale(power);
        Vec3 v = motion(e);
        // Grounded entities also get a small capped hop; airborne ones keep their vertical motion.
        e.setDeltaMovement(v.x - push.x, e.onGround() ? Math.min(0.4, v.y / 2.0 + power) : v.y, v.z - push.z);
        e.needsSync = true;
        if (e instanceof Player) {
            e.syncVelocity = true;
        }
        FeatherDart.onKnockedBack(e);
        return null;
    }

    public double impactSpeed() {
        return impactSpeed.d();
    }

    public double bounce() {
        return bounce.d();
    }

    public double damagePerSpeed() {
        return damagePerSpeed.d();
    }
}
