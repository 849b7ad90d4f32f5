package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Ricochet Dart.
 *
 * <p>On a mob hit it launches a new dart toward the nearest not-yet-struck candidate within
 * {@link #range} blocks that is visible from the struck target, up to {@link #maxBounces} times.
 * The redirected dart homes onto its target for a limited number of ticks.
 *
 * <p>Damage steps down the chain: {@code base × factor^bounces}, optionally rounded to tenths.
 *
 * <p>A shot hitting a block at a shallow angle glances off instead of sticking, once per shot;
 * steep hits stick as usual.</p>
 */
public final class RicochetDart extends DartBehavior {

    /** Spark burst on each bounce. */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SPARK = FwipParticles.simple("ricochet_spark");

    // ---- config: ON MOB --------------------------------------------------------------------
    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int maxBounces = onMob.integer("maxBounces", 3, 0, 16);
    private final ConfigValue.Dbl range = onMob.blocks("bounceRange", 8.0);
    /** Damage multiplier per bounce. */
    private final ConfigValue.Dbl damageFactor = onMob.multiplier("damagePerBounce", 0.7);
    private final ConfigValue.Bool roundDamage = onMob.bool("roundDamageToTenths", true);
    private final ConfigValue.Dbl bounceSpeed = onMob.number("bounceSpeed", 1.6, 0.1, 10.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    /** Ticks the redirected shot homes onto its target before flying straight. */
    private final ConfigValue.Int homingTicks = onMob.integer("homingTicks", 30, 0, 200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Bool toPlayers = onMob.bool("bouncesToPlayers", true);

    // ---- config: ON BLOCK (no-hit bounces) -------------------------------------------------
    private final ConfigSpec.Builder onBlock = cfg.section("on_block");
    /** Grazing shots bounce off blocks instead of sticking. */
    private final ConfigValue.Bool glances = onBlock.bool("glancesOffBlocks", true);
    /** Only near-grazing angles bounce — steep hits stick like a plain dart. */
    private final ConfigValue.Dbl shallowAngle = onBlock.number("shallowAngle", 30.0, 0.0, 90.0, ConfigValue.Unit.DEGREES);
    /** Speed multiplier applied on a glancing bounce. */
    private final ConfigValue.Dbl blockBounceSpeed = onBlock.multiplier("blockBounceSpeed", 0.7);

    // ---- config: feedback ------------------------------------------------------------------
    private final ConfigValue.Bool ping = cfg.section("feedback").bool("pingSound", true);

    boolean bouncesToPlayers() { return toPlayers.on(); }

    /** Data riding each in-flight redirected shot (keyed by the DartEntity it drives). */
    private record Flight(LivingEntity target, Set<UUID> chain, int[] ticks) {}
    /**
     * Weak keys let a discarded dart's entry be dropped without explicit removal; the map is also
     * cleared when the server stops.
     */
    private static final Map<DartEntity, Flight> FLIGHTS = Collections.synchronizedMap(new WeakHashMap<>());

    public RicochetDart() {
        super(DartTypes.RICOCHET);
        FwipServerHooks.onServerStopped(server -> FLIGHTS.clear());
    }

    @Override
    public float impactDamage(DartHit hit, float base) {
        int n = hit.dart() != null ? hit.dart().bounces : 0;
        // The first, unbounced hit deals base damage unchanged.
        return n <= 0 ? base : bounceDamage(base, n);
    }

    /** {@code base × factor^bounces}, rounded to tenths when enabled. */
    public float bounceDamage(float base, int n) {
        // With base 10 and factor 0.7, bounce 2 gives 4.9 and bounce 3 gives 3.43, which rounds to
        // 3.4.
        double d = base * Math.pow(damageFactor.d(), n);
        return roundDamage.on() ? Math.round(d * 10.0) / 10.0f : (float) d;
    }

    // ==== mob bounce ====================================================================

    @Nullable private DartHit bounced;

    @Override
    public void onHitEntity(DartHit hit) {
        ServerLevel level = hit.level();
        DartEntity dart = hit.dart();
        int done = dart != null ? dart.bounces : 0;
        // Removing the flight stops homing for the dart that just struck, and its chain is carried
        // into the next bounce.
        Flight prev = dart != null ? FLIGHTS.remove(dart) : null;
        // A fresh copy per hit, so each redirected dart owns its chain and later additions never
        // leak back into an earlier flight.
        Set<UUID> chain = new HashSet<>(prev != null ? prev.chain() : Set.of());
        chain.add(hit.target().getUUID());
        sparks(level, hit.pos(), done > 0 ? 6 : 4);
        // maxBounces 0 turns off mob bounces; done counts bounces already made by this dart.
        if (done >= maxBounces.i()) return;

        LivingEntity next = findNext(level, hit.target(), hit.shooter(), chain);
        if (next == null) return; // chain ends — the dart sticks in this target as usual

        launch(level, hit, next, done + 1, chain);
        // Only one pending hit is remembered, and sticks() matches it by identity, so the sticks()
        // call must come for this same hit object before the next onHitEntity.
        bounced = hit; // sticks() reports false for this hit
    }

    @Override
    public boolean sticks(DartHit hit) {
        // A hit that just spawned a mob bounce doesn't stick.
        if (hit == bounced) { bounced = null; return false; }
        return true;
    }

    /** The nearest candidate in range that is visible and not yet struck in this chain. */
    @Nullable
    public LivingEntity findNext(ServerLevel level, LivingEntity from, @Nullable Entity shooter, Set<UUID> chain) {
        Vec3 origin = from.getBoundingBox().getCenter();
        double r = range.d();
        LivingEntity best = null;
        // Starting at r² skips candidates in the box corners beyond radius r; on equal distance
        // the earlier candidate stays.
        double bestD = r * r;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                from.getBoundingBox().inflate(r),
                en -> en != from && !chain.contains(en.getUUID()) && Trap1Targets.ricochetCandidate(en, shooter))) {
            double d = e.getBoundingBox().getCenter().distanceToSqr(origin);
            // Visibility is tested only for candidates closer than the current best.
            if (d > bestD || !Trap1Targets.canSee(level, origin, e, null)) continue;
            bestD = d; best = e;
        }
        return best;
    }

    private void launch(ServerLevel level, DartHit hit, LivingEntity next, int bounceNo, Set<UUID> chain) {
        LivingEntity from = hit.target();
        Vec3 centre = from.getBoundingBox().getCenter();
        Vec3 aim = next.getBoundingBox().getCenter().subtract(centre);
        // Coinciding centres would make normalize meaningless, so the fork goes straight up.
        if (aim.lengthSqr() < 1.0E-6) aim = new Vec3(0, 1, 0);
        Vec3 dir = aim.normalize();
        // Start the fork just outside the struck target so the new dart can't instantly re-strike it.
        Vec3 start = centre.add(dir.scale(exitDistance(from.getBoundingBox().inflate(0.3), dir)));

        // The new dart carries over the old dart's item, barb, long-breath, pickup and tag state.
        DartEntity old = hit.dart();
        // The fork carries a single item even when the origin stack holds more.
        ItemStack stack = old != null ? old.getPickupItemStackOrigin().copyWithCount(1) : new ItemStack(FwipItems.dart(type));
        if (stack.isEmpty()) stack = new ItemStack(FwipItems.dart(type));
        if (hit.barbed() && !DartItem.isBarbed(stack)) DartItem.barb(stack);
        LivingEntity owner = hit.shooterLiving();
        DartEntity b = owner != null ? new DartEntity(level, owner, stack, null) : new DartEntity(level, start.x, start.y, start.z, stack);
        b.setPos(start);
        // A shooter that isn't a LivingEntity still becomes the new dart's owner.
        if (owner == null && hit.shooter() != null) b.setOwner(hit.shooter());
        b.bounces = bounceNo;
        if (old != null) {
            b.setDamageBonus(old.damageBonus());
            b.setLongBreath(old.isLongBreath());
            b.pickup = old.pickup;
            b.fromDispenser = old.fromDispenser;
            if (old.entityTags().contains(RicochetDart.BLOCK_BOUNCED)) b.addTag(RicochetDart.BLOCK_BOUNCED);
            b.setBlockPasses(old.blockPasses()); // the fork keeps its remaining block passes
        }
        double incoming = old != null ? old.getDeltaMovement().length() : 0.0;
        // Incoming 3.0 gives 2.4, above the 1.6 default; incoming 1.0 gives 0.8, so 1.6 is used.
        double speed = Math.max(bounceSpeed.d(), incoming * 0.8); // keep most of the incoming speed
        b.shoot(dir.x, dir.y, dir.z, (float) speed, 0.0f);
        level.addFreshEntity(b);
        FLIGHTS.put(b, new Flight(next, chain, new int[]{0}));
        // Pitch rises 0.12 per bounce, giving 1.36 on the third.
        ping(level, start, 1.0f + bounceNo * 0.12f);
    }

    /** Distance from the box centre along {@code dir} to the box surface. */
    private static double exitDistance(AABB box, Vec3 dir) {
        double hx = box.getXsize() * 0.5, hy = box.getYsize() * 0.5, hz = box.getZsize() * 0.5;
        double t = Double.MAX_VALUE;
        if (Math.abs(dir.x) > 1.0E-6) t = Math.min(t, hx / Math.abs(dir.x));
        if (Math.abs(dir.y) > 1.0E-6) t = Math.min(t, hy / Math.abs(dir.y));
        if (Math.abs(dir.z) > 1.0E-6) t = Math.min(t, hz / Math.abs(dir.z));
        // With half sizes 0.6, 1.2, 0.6 and dir (0.6, 0.8, 0), the x face is at 1.0 and the y face
        // at 1.5, so 1.0 is returned. A zero direction gives 0.
        return t == Double.MAX_VALUE ? 0.0 : t;
    }

    @Override
    public void tickFlight(DartEntity dart) {
        Flight f = FLIGHTS.get(dart);
        if (f == null) return;
        LivingEntity t = f.target();
        // The pre-increment means homingTicks 30 steers for 30 ticks and ends on the 31st; with 0
        // no steering happens. A dead target or one in another level also ends homing.
        if (!t.isAlive() || t.level() != dart.level() || ++f.ticks()[0] > homingTicks.i()) {
            FLIGHTS.remove(dart);
            return;
        }
        Vec3 to = t.getBoundingBox().getCenter().subtract(dart.position());
        // Too close to steer, so the current motion is left as is.
        if (to.lengthSqr() < 1.0E-6) return;
        // Keeps at least 90% of bounceSpeed so steering never slows the dart below that floor.
        double speed = Math.max(dart.getDeltaMovement().length(), bounceSpeed.d() * 0.9);
        dart.setDeltaMovement(to.normalize().scale(speed)); // steer, keep the pace
        dart.needsSync = true;
    }

    /** The bounced dart's remembered target, or null if it has none. */
    @Nullable
    public static LivingEntity bounceTarget(DartEntity dart) {
        Flight f = FLIGHTS.get(dart);
        return f == null ? null : f.target();
    }

    // ==== no-hit (block) bounce ==========================================================

    /** Marks a dart that already bounced once off a block — it sticks on the next surface. */
    public static final String BLOCK_BOUNCED = "fwip.ricochet_block_bounced";

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        DartEntity dart = hit.dart();
        if (dart == null) return BlockOutcome.STICK;
        BlockPass pass = blockPass(dart, hit.pos(), hit.face(), hit.location());
        if (pass == null) return BlockOutcome.STICK;

        // Apply the bounce to the dart in place.
        dart.applyBlockPass(pass);
        dart.addTag(BLOCK_BOUNCED);
        FLIGHTS.remove(dart); // a pending mob redirection doesn't survive a surface touch

        ServerLevel level = hit.level();
        sparks(level, hit.location(), 5);
        ping(level, hit.location(), 1.3f);
        return BlockOutcome.CONTINUE;
    }

    @Nullable
    @Override
    public BlockPass blockPass(DartEntity dart, BlockPos pos, Direction face, Vec3 location) {
        // At most one block bounce per shot.
        if (!glances.on() || dart.blockPasses() > 0 || dart.entityTags().contains(BLOCK_BOUNCED)) return null;
        Vec3 v = dart.getDeltaMovement();
        // A dart with almost no velocity has no direction to reflect, so it sticks.
        if (v.lengthSqr() < 1.0E-8) return null;
        // Reflect across the struck face: negating the matching velocity axis.
        Vec3 n = Vec3.atLowerCornerOf(face.getUnitVec3i());
        // Sine of the angle from the surface; the clamp keeps asin from returning NaN when
        // rounding pushes the value past 1. A 20° shot against a 30° limit glances.
        double sin = Math.abs(v.normalize().dot(n));
        double angle = Math.toDegrees(Math.asin(Math.min(1.0, sin)));
        if (angle >= shallowAngle.d()) return null; // steep hit → stick as usual
        // For v (1, -0.2, 0) on an UP face, v·n is -0.2, so out is (1, 0.2, 0) × 0.7 = (0.7, 0.14,
        // 0).
        Vec3 out = v.subtract(n.scale(2.0 * v.dot(n))).scale(blockBounceSpeed.d());
        // Starting 0.02 off the face keeps the reflected dart outside the struck block.
        return new BlockPass(location.add(n.scale(0.02)), out);
    }

    /** The incidence angle (degrees from the surface) of a shot. */
    public static double surfaceAngle(Vec3 velocity, Direction face) {
        Vec3 n = Vec3.atLowerCornerOf(face.getUnitVec3i());
        return Math.toDegrees(Math.asin(Math.min(1.0, Math.abs(velocity.normalize().dot(n)))));
    }

    private static void sparks(ServerLevel level, Vec3 at, int n) {
        level.sendParticles(SPARK.get(), at.x, at.y, at.z, n, 0.08, 0.08, 0.08, 0.12);
    }

    private void ping(ServerLevel level, Vec3 at, float pitch) {
        // Adds up to 0.1 of random pitch.
        if (ping.on()) level.playSound(null, at.x, at.y, at.z, FwipSounds.RICOCHET_PING.get(), SoundSource.NEUTRAL, 0.9f, pitch + FwipRandom.get(level).nextFloat() * 0.1f);
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() { return SPARK.get(); }
}
