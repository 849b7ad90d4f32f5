/*
 * Implements a dart that tethers its target to a dropped anchor entity. A living or boat target
 * gets an anchor beside it that falls (or sinks through water), lands, and then holds the host
 * within a radius. A block hit instead drops an open hook that latches onto the nearest eligible
 * mob. tickAnchor drives each anchor through its phases: FALLING/SINKING, then HOLDING or
 * OPEN_HOOK, then LEAVING, and finally it is discarded. The identity map links each host to its
 * anchor; drop, resolveHost and tickHook fill it, while release, the entity-leave hook and the
 * server-stop hook clear it.
 */
package com.milelor.fwip.dart.behavior.movement;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.pull.PullContext;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.util.FwipRandom;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public final class AnchorDart extends DartBehavior {
    /**
     * Vertical offset above the anchor's feet used as the origin of the creak and release sounds.
     */
    public static final double RING_HEIGHT = 1.15;
    /**
     * Effect id sent to nearby players in land to trigger a screen shake scaled by distance.
     */
    public static final Identifier FX_SHAKE = Fwip.id("anchor_shake");

    /**
     * The probe in beside is created from this type, so its 0.9 by 1.3 size also sets how much
     * clear space a spot needs.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<AnchorEntity>> ANCHOR =
            Reg.keyed(Registries.ENTITY_TYPE, "anchor", key -> EntityType.Builder.of(AnchorEntity::new, MobCategory.MISC)
                    .noLootTable().noSummon().sized(0.9f, 1.3f)
                    .clientTrackingRange(10).updateInterval(2).build(key));

    /**
     * Shown when a hit is resisted, on every damaging hit to an anchor, and in a larger burst when
     * one breaks.
     */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> IRON_CHIP = FwipParticles.simple("iron_chip");

    /**
     * Mob settings: duration also serves boats and block hooks; pull and recoil feed constrain.
     */
    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 300);
    private final ConfigValue.Dbl reach = onMob.blocks("radius", 5.0);
    private final ConfigValue.Dbl pull = onMob.number("pullBackStrength", 0.35, 0.0, 2.0);
    private final ConfigValue.Dbl recoil = onMob.number("snapRecoil", 0.25, 0.0, 2.0);

    /**
     * Settings for the anchor entity itself: drop and sink motion, landing damage, durability, and
     * how long it lingers while leaving.
     */
    private final ConfigSpec.Builder anchor = cfg.section("anchor");
    private final ConfigValue.Dbl dropHeight = anchor.blocks("dropHeight", 4.0);
    private final ConfigValue.Dbl landingDamage = anchor.health("landingDamage", 4.0);
    private final ConfigValue.Dbl gravity = anchor.number("fallGravity", 0.08, 0.0, 1.0);
    private final ConfigValue.Dbl sinkSpeed = anchor.number("sinkSpeed", 0.5, 0.01, 4.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    private final ConfigValue.Dbl maxDepth = anchor.blocks("maxSinkDepth", 32.0);
    private final ConfigValue.Dbl health = anchor.health("health", 20.0);
    private final ConfigValue.Dbl pickaxeMultiplier = anchor.multiplier("pickaxeDamageMultiplier", 3.0);
    private final ConfigValue.Int leaveTicks = anchor.ticks("leaveTicks", 20);

    /**
     * Player targets get a shorter window and their own radius, chosen by an instanceof Player
     * check.
     */
    private final ConfigSpec.Builder players = cfg.section("players");
    private final ConfigValue.Int playerDuration = players.ticks("playerDuration", 150);
    private final ConfigValue.Dbl playerReach = players.blocks("playerRadius", 5.0);

    /**
     * When openHook is off, block hits only stick the dart.
     */
    private final ConfigSpec.Builder onBlock = cfg.section("on_block");
    private final ConfigValue.Bool openHook = onBlock.bool("openHookOnBlock", true);
    private final ConfigValue.Dbl hookRadius = onBlock.blocks("hookRadius", 3.0);

    /**
     * Sound and particle tuning; creakInterval is at least 1 so the modulo in hold never divides
     * by zero.
     */
    private final ConfigSpec.Builder fx = cfg.section("feedback");
    private final ConfigValue.Int creakInterval = fx.integer("creakInterval", 30, 1, 1200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Dbl shakeRadius = fx.blocks("screenShakeRadius", 16.0);
    private final ConfigValue.Int dustParticles = fx.integer("dustRingParticles", 28, 0, 256);

    /**
     * Set by the constructor, so it holds the most recently constructed behaviour.
     */
    private static @Nullable AnchorDart instance;
    /**
     * Returns null until an AnchorDart has been constructed.
     */
    public static @Nullable AnchorDart get() {
        return instance;
    }

    // anchored entity -> its anchor, keyed by identity
    private final Map<Entity, AnchorEntity> anchors = new IdentityHashMap<>();

    /**
     * Registers the harmful effect and the server hooks; the hooks stop the map from keeping
     * entities that left the world or a stopped server.
     */
    public AnchorDart() {
        super(DartTypes.ANCHOR);
        registerEffect(MobEffectCategory.HARMFUL, 0x2B3D66);
        instance = this;
        FwipServerHooks.onEntityLeave((e, level) -> anchors.remove(e));
        FwipServerHooks.onServerStopped(s -> anchors.clear());
    }

    /**
     * Dead targets are ignored. Players always get playerDuration, while other targets let the hit
     * scale the on_mob duration.
     */
    @Override
    public void onHitEntity(DartHit hit) {
        var t = hit.target();
        if (!t.isAlive()) return;
        int ticks = hit.targetIsPlayer() ? playerDuration.i() : hit.duration(duration.i());
        anchor(hit.level(), t, hit.shooter(), ticks);
    }

    /**
     * anchors {@code target}, dropping its anchor beside it. a target that is already anchored
     * only has its window refreshed, so each target has at most one anchor.
     */
    public @Nullable AnchorEntity anchor(ServerLevel level, LivingEntity t, @Nullable Entity shooter, int ticks) {
        // The effect is (re)applied even when an anchor already exists, because isAnchored and
        // tickHold read the effect, not the map.
        t.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
        var have = anchorOf(t);
        // A leaving anchor is not refreshed. The target gets a fresh anchor instead.
        if (have != null && !have.isRemoved() && have.phase() != AnchorEntity.LEAVING) {
            // A refresh only extends: life 120 refreshed with 300 becomes 300, but refreshed with
            // 60 stays 120.
            have.life = Math.max(have.life, ticks);
            return have;
        }
        // Can return null when the entity type fails to create an anchor.
        return drop(level, t, beside(level, t), shooter, ticks, t instanceof Player ? playerReach.d() : reach.d(), false);
    }

    /**
     * Returns true only for a live boat; any other non-living target is left unhandled.
     */
    @Override
    public boolean onHitNonLiving(DartHit.NonLiving hit) {
        // boats get an anchor of their own
        if (hit.target() instanceof AbstractBoat b && b.isAlive()) {
            var have = anchorOf(b);
            // Same refresh rule as for living targets, but no effect is applied because a boat
            // cannot hold one.
            if (have != null && !have.isRemoved() && have.phase() != AnchorEntity.LEAVING) have.life = Math.max(have.life, duration.i());
            else drop(hit.level(), b, beside(hit.level(), b), hit.shooter(), duration.i(), reach.d(), false);
            return true;
        }
        return false;
    }

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        // With hooks disabled the dart sticks as usual.
        if (!openHook.on()) return BlockOutcome.STICK;
        // Steps half a block out along the face normal into the open cell. Hitting a floor top at
        // y 64.0 gives 64.5, which the floor below turns into 64.
        Vec3 at = hit.location().add(Vec3.atLowerCornerOf(hit.face().getUnitVec3i()).scale(0.5));
        drop(hit.level(), null, new Vec3(at.x, Math.floor(at.y + 0.001), at.z), hit.shooter(), duration.i(), reach.d(), true);
        // The dart is used up by the hook it became.
        return BlockOutcome.CONSUMED;
    }

    @Override protected @Nullable ParticleOptions immuneParticle() { return IRON_CHIP.get(); }

    // a collision-free spot around the target at feet level, or the target's own position
    private Vec3 beside(ServerLevel level, Entity t) {
        // Tries 8 points 45 degrees apart on a circle of radius half width plus 1.1, from a random
        // start angle; a 0.6-wide target gives 1.4 blocks. The probe is never added to the level.
        RandomSource r = FwipRandom.get(level);
        double dist = t.getBbWidth() * 0.5 + 1.1;
        double start = r.nextDouble() * Math.PI * 2;
        var probe = ANCHOR.get().create(level, EntitySpawnReason.TRIGGERED);
        for (int i = 0; i < 8 && probe != null; i++) {
            double a = start + i * Math.PI / 4;
            Vec3 p = new Vec3(t.getX() + Math.cos(a) * dist, t.getY(), t.getZ() + Math.sin(a) * dist);
            // The box is lifted 0.05 and also checked one block higher, so a spot needs headroom
            // above the anchor's own height.
            AABB box = probe.getDimensions(probe.getPose()).makeBoundingBox(p.x, p.y + 0.05, p.z);
            if (level.noCollision(box) && level.noCollision(box.move(0, 1, 0))) return p;
        }
        // Falls back to the target's own position when no spot is clear or the probe could not be
        // created.
        return t.position();
    }

    // spawns the anchor and starts it falling; a null host makes it a block hook.
    private @Nullable AnchorEntity drop(ServerLevel level, @Nullable Entity host, Vec3 at, @Nullable Entity shooter,
                                       int ticks, double reachBlocks, boolean hook) {
        var a = ANCHOR.get().create(level, EntitySpawnReason.TRIGGERED);
        if (a == null) return null;
        // Scans at most 64 cells down for a block top or fluid surface.
        double ground = groundBelow(level, at, 64);
        // Ground 64 with dropHeight 4 gives 68. A 5-tall host standing at 64 raises this to 69.25.
        double top = ground + dropHeight.d();
        // start above the host's head: above the hitbox top rather than above the feet
        if (host != null) top = Math.max(top, host.getY() + host.getBbHeight() + 0.25);
        double h = a.getBbHeight();
        // rise from the ground in quarter steps while the bounding box stays clear, up to the drop height
        double y = ground + 0.05;
        while (y + 0.25 <= top && level.noCollision(a.getDimensions(a.getPose()).makeBoundingBox(at.x, y + 0.25, at.z))) {
            y += 0.25;
        }
        // Random yaw.
        a.snapTo(at.x, y, at.z, FwipRandom.get(level).nextFloat() * 360f, 0f);
        a.life = ticks;
        a.health = (float) health.d();
        a.shooterId = shooter != null ? shooter.getUUID() : null;
        a.setReach((float) reachBlocks);
        a.setHost(host);
        a.setPhase(AnchorEntity.FALLING);
        if (host != null) {
            // lean the anchor according to the direction of its host
            float lean = (float) Math.toDegrees(Math.atan2(host.getZ() - at.z, host.getX() - at.x)) - 90f;
            a.setLean(lean);
            // Replaces any earlier entry for this host, such as a leaving anchor.
            anchors.put(host, a);
        } else {
            a.setLean(FwipRandom.get(level).nextFloat() * 360f);
        }
        // Added only after all state is set, so its first tick sees a complete falling anchor.
        level.addFreshEntity(a);
        level.playSound(null, at.x, y + h, at.z, FwipSounds.CHAIN_CLANK.get(), SoundSource.NEUTRAL, 0.6f, 0.7f);
        return a;
    }

    /** y of the nearest support surface at or below {@code from.y}: a block's collision top or the
     *  surface of a fluid (capped at {@code from.y}). a fluid in the starting cell counts only when
     *  its surface is not above {@code from.y}. returns {@code from.y} when nothing is found. */
    static double groundBelow(ServerLevel level, Vec3 from, int depth) {
        BlockPos.MutableBlockPos p = BlockPos.containing(from.x, from.y + 0.01, from.z).mutable();
        for (int i = 0; i <= depth; i++) {
            BlockState s = level.getBlockState(p);
            if (!s.getFluidState().isEmpty()) {
                double top = p.getY() + s.getFluidState().getHeight(level, p);
                if (top <= from.y + 0.001 || i > 0) return Math.min(top, from.y);
            }
            VoxelShape shape = s.getCollisionShape(level, p);
            if (!shape.isEmpty()) {
                double top = p.getY() + shape.max(Direction.Axis.Y);
                if (top <= from.y + 0.001) return top;
            }
            p.move(Direction.DOWN);
            // Stops at the world bottom and returns from.y.
            if (p.getY() < level.getMinY()) break;
        }
        return from.y;
    }

    // ──────────────────────────── per-anchor simulation ────────────────────────────

    void tickAnchor(ServerLevel level, AnchorEntity a) {
        // Any unknown phase value discards the anchor.
        switch (a.phase()) {
            case AnchorEntity.FALLING, AnchorEntity.SINKING -> tickFall(level, a);
            case AnchorEntity.HOLDING -> tickHold(level, a);
            case AnchorEntity.OPEN_HOOK -> tickHook(level, a);
            // A leaving anchor stays put for leaveTicks ticks and is then discarded.
            case AnchorEntity.LEAVING -> {
                a.stay();
                if (++a.leaving >= leaveTicks.i()) a.discard();
            }
            default -> a.discard();
        }
    }

    // one fall path for dry drops and the water sink: on the first water touch it splashes and
    // remembers the surface; it lands on the ground or once it has sunk to the max depth
    private void tickFall(ServerLevel level, AnchorEntity a) {
        // Read before fall() so the water entry is detected only on the tick it happens.
        boolean wasWater = a.phase() == AnchorEntity.SINKING;
        a.fall(gravity.d(), sinkSpeed.d());
        if (a.isInWater() && !wasWater) {
            a.setPhase(AnchorEntity.SINKING);
            // Records the surface once; the depth check and land both skip it while it is NaN.
            a.surfaceSeen = (float) waterSurfaceAbove(level, a);
            level.playSound(null, a.getX(), a.getY(), a.getZ(), SoundEvents.GENERIC_SPLASH, SoundSource.NEUTRAL, 1f, 0.6f);
            level.sendParticles(ParticleTypes.SPLASH, a.getX(), a.surfaceSeen, a.getZ(), 24, 0.4, 0.05, 0.4, 0.2);
        }
        // With a surface at 63 and maxDepth 32, a sinking anchor lands once its y reaches 31 or
        // lower.
        boolean deepEnough = a.phase() == AnchorEntity.SINKING && !Float.isNaN(a.surfaceSeen)
                && a.surfaceSeen - a.getY() >= maxDepth.d();
        if (!a.onGround() && !deepEnough) {
            // An anchor that falls for over 600 ticks or drops below the world is released without
            // a clank and removed.
            if (++a.fallTicks > 600 || a.getY() < level.getMinY()) { release(level, a, false); a.discard(); }
        } else land(level, a);
    }

    /** surface y of the fluid column the entity is in, climbing at most 64 blocks. */
    private static double waterSurfaceAbove(ServerLevel level, Entity e) {
        // Climbs while the cell above still holds fluid, then adds the fluid height of the topmost
        // cell.
        BlockPos.MutableBlockPos p = e.blockPosition().mutable();
        for (int i = 0; i < 64 && !level.getFluidState(p.above()).isEmpty(); i++) p.move(Direction.UP);
        return p.getY() + level.getFluidState(p).getHeight(level, p);
    }

    private void land(ServerLevel level, AnchorEntity a) {
        // Freezes the anchor in place.
        a.stay();
        a.setLandedAt((int) level.getGameTime());
        // The surface is stored only when it lies above the ring, that is, when the ring is under
        // water.
        if (!Float.isNaN(a.surfaceSeen) && a.surfaceSeen > a.ring().y) a.setSurface(a.surfaceSeen);
        var host = a.host();
        // An anchor with no host becomes an open hook, waiting for a mob.
        a.setPhase(host != null ? AnchorEntity.HOLDING : AnchorEntity.OPEN_HOOK);
        RandomSource r = FwipRandom.get(level);
        level.playSound(null, a.getX(), a.getY(), a.getZ(), FwipSounds.ANCHOR_CLANG.get(), SoundSource.NEUTRAL, 2f, 0.7f + r.nextFloat() * 0.1f);
        BlockState ground = level.getBlockState(a.restingOn());
        int n = dustParticles.i();
        for (int i = 0; i < n; i++) {
            // Points are evenly spaced, about 12.9 degrees apart for 28. With count 0,
            // sendParticles treats cx, 0.15, cz as a motion direction, so the dust bursts outward.
            double ang = i * Math.PI * 2 / Math.max(1, n);
            double cx = Math.cos(ang), cz = Math.sin(ang);
            double x = a.getX() + cx * 0.6, z = a.getZ() + cz * 0.6;
            if (!ground.isAir()) level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), x, a.getY() + 0.1, z, 0, cx, 0.15, cz, 0.3);
            // Puffs appear at every third point: 10 of the 28 by default.
            if (i % 3 == 0) level.sendParticles(ParticleTypes.POOF, x, a.getY() + 0.15, z, 0, cx, 0.02, cz, 0.12);
        }
        double radius = shakeRadius.d();
        for (var p : level.players()) {
            double d = p.distanceTo(a);
            if (d > radius) continue;
            // Strength falls off linearly: a radius of 16 at distance 4 gives 75, and at distance
            // 16 gives 0, which is not sent.
            int strength = (int) Math.round(100.0 * (1.0 - d / radius));
            if (strength > 0) FwipNetwork.INSTANCE.sendToPlayer(p, new DartFxPayload(FX_SHAKE, a.getId(), -1, a.position(), Vec3.ZERO, strength));
        }
        // the impact carries the shooter as the damage source's cause
        Entity shooter = a.shooterId != null ? level.getEntity(a.shooterId) : null;
        // The shooter may be null if it is no longer loaded; the anchor is still the direct
        // source.
        var src = FwipDamageTypes.source(level, FwipDamageTypes.ANCHOR, a, shooter);
        // Every living entity overlapping the slightly inflated box is hurt, including the host or
        // the shooter if they stand there.
        for (var l : level.getEntitiesOfClass(LivingEntity.class, a.getBoundingBox().inflate(0.05), LivingEntity::isAlive)) {
            l.hurtServer(level, src, (float) landingDamage.d());
        }
    }

    // ──────────────────────────── pull / restrict ────────────────────────────

    private void tickHold(ServerLevel level, AnchorEntity a) {
        // While the host is unresolved, life does not count down; 100 consecutive unresolved ticks
        // release it silently.
        a.stay();
        var host = resolveHost(level, a);
        if (host == null) {            // host not loaded
            if (++a.unlinked > 100) release(level, a, false);
            return;
        }
        a.unlinked = 0;
        // A living host stays held only while it keeps the effect, so removing the effect ends the
        // hold.
        boolean holding = host instanceof LivingEntity l ? isAnchored(l) : host.isAlive();
        // life is spent only while the host is resolved. Death, a change of level or expiry
        // releases with a clank.
        if (!host.isAlive() || !holding || host.level() != level || --a.life <= 0) {
            release(level, a, true);
            return;
        }
        hold(level, a, host);
    }

    /**
     * After a reload the host reference may be empty while hostId remains; a found host is
     * relinked and put back into the map.
     */
    private @Nullable Entity resolveHost(ServerLevel level, AnchorEntity a) {
        var host = a.host();
        if (host == null && a.hostId != null) {
            host = level.getEntity(a.hostId);
            if (host != null) { a.setHost(host); anchors.put(host, a); }
        }
        return host;
    }

    private void hold(ServerLevel level, AnchorEntity a, Entity host) {
        // The anchor supplies the pivot point; the host's distance from it is measured against
        // reach.
        Vec3 hp = host.position();
        Vec3 pivot = a.pivot(hp);
        Vec3 d = hp.subtract(pivot);
        double dist = d.length();
        double r = a.reach();
        if (dist <= r) {
            // Hysteresis: with r 5, taut sets past 5 but clears only below 4.7, so the clank does
            // not repeat at the edge.
            if (a.taut && dist < r - 0.3) a.taut = false;
            a.tautTicks = 0;
            a.beyond = 0;
            return;
        }
        Vec3 n = d.scale(1.0 / dist);
        if (!a.taut) {
            a.taut = true;
            level.playSound(null, host.getX(), host.getY() + host.getBbHeight() * 0.5, host.getZ(), FwipSounds.CHAIN_CLANK.get(), SoundSource.NEUTRAL, 1f, 0.8f + FwipRandom.get(level).nextFloat() * 0.2f);
        } else if (++a.tautTicks % creakInterval.i() == 0) {
            level.playSound(null, a.getX(), a.getY() + RING_HEIGHT, a.getZ(), FwipSounds.CHAIN_CREAK.get(), SoundSource.NEUTRAL, 0.7f, 0.8f + FwipRandom.get(level).nextFloat() * 0.3f);
        }
        // only the outward speed is cancelled; movement perpendicular to the chain keeps its force
        if (movesItself(host)) {
            // a player steers their own speed, so velocity cannot be clipped: teleport them back,
            // but only after staying well past the radius for a while
            if (dist > r + 3.0 && ++a.beyond > 40
                    && (host instanceof Player ? host : host.getControllingPassenger()) instanceof ServerPlayer) {
                Vec3 back = Movement2Teleports.fit(level, host, pivot.add(n.scale(r - 0.5)), 2.0);
                if (back != null) host.teleportTo(back.x, back.y, back.z);
                a.beyond = 0;
            }
        } else {
            Vec3 v = host.getDeltaMovement();
            // Overshoot is the distance past the radius.
            Vec3 nv = constrain(v, n, dist - r, pull.d(), recoil.d());
            host.setDeltaMovement(nv);
            // make sure the changed velocity is sent to clients
            host.needsSync = true;
            // Pathing is halted only once the mob is more than 0.5 past the radius.
            if (host instanceof Mob mob && dist > r + 0.5) mob.getNavigation().stop();
        }
    }

    /** cancels the outward velocity (plus recoil), keeps the tangential part, and pulls back in
     *  proportion to the overshoot, capped at 1.5. */
    public static Vec3 constrain(Vec3 v, Vec3 outward, double overshoot, double pullStrength, double recoil) {
        double out = v.dot(outward);
        Vec3 nv = v;
        if (out > 0.0) nv = nv.subtract(outward.scale(out * (1.0 + recoil)));
        return nv.subtract(outward.scale(Math.min(1.5, overshoot * pullStrength)));
    }

    /** players, and anything a player controls, steer their own movement, so they are teleported
     *  back instead of having their velocity constrained. */
    static boolean movesItself(Entity host) {
        if (host instanceof Player) return true;
        return host.getControllingPassenger() instanceof Player;
    }

    /**
     * A hook's life counts down while it waits, and it expires quietly.
     */
    private void tickHook(ServerLevel level, AnchorEntity a) {
        a.stay();
        if (--a.life <= 0) { release(level, a, false); return; }
        double r = hookRadius.d();
        // hooks the nearest eligible mob within range
        Mob best = null;
        double bestD = Double.MAX_VALUE;
        // The box query is narrowed to a true distance of r. Temporary, control-immune and already
        // anchored mobs are skipped.
        for (var m : level.getEntitiesOfClass(Mob.class, a.getBoundingBox().inflate(r),
                m -> m.isAlive() && !(m instanceof TemporaryEntity) && !DartHit.isControlImmune(m) && !isAnchored(m))) {
            double d = m.distanceTo(a);
            if (d <= r && d < bestD) { bestD = d; best = m; }
        }
        if (best == null) return;
        // The effect lasts for the hook's remaining life, so the effect and the hold end together;
        // no shooter is attached.
        best.addEffect(new MobEffectInstance(effectHolder(), a.life, 0));
        a.setHost(best);
        a.setHooked(true);
        a.setPhase(AnchorEntity.HOLDING);
        anchors.put(best, a);
        level.playSound(null, best.getX(), best.getY() + best.getBbHeight() * 0.5, best.getZ(), FwipSounds.CHAIN_CLANK.get(), SoundSource.NEUTRAL, 1f, 1f);
    }

    // ──────────────────────────── release / break ────────────────────────────

    // unlinks the host, removes its effect and lets the anchor leave
    public void release(ServerLevel level, AnchorEntity a, boolean clank) {
        var host = a.host();
        if (host != null) {
            anchors.remove(host);
            if (host instanceof LivingEntity l) {
                Holder<MobEffect> e = effectHolder();
                if (e != null && l.hasEffect(e) && anchorOf(l) == null) l.removeEffect(e);
            }
        }
        a.setHost(null);
        // Cleared so resolveHost cannot relink the host later.
        a.hostId = null;
        a.setPhase(AnchorEntity.LEAVING);
        a.leaving = 0;
        if (clank) level.playSound(null, a.getX(), a.getY() + RING_HEIGHT, a.getZ(), FwipSounds.CHAIN_CLANK.get(), SoundSource.NEUTRAL, 0.8f, 0.6f);
        level.sendParticles(ParticleTypes.POOF, a.getX(), a.getY() + 0.1, a.getZ(), 6, 0.3, 0.05, 0.3, 0.02);
    }

    /**
     * Returns whether the hit was taken. Damage that bypasses invulnerability removes the anchor
     * at once, even while it is leaving. Otherwise a leaving anchor ignores hits, and damage with
     * no causing entity counts only if it is an explosion.
     */
    boolean hurtAnchor(ServerLevel level, AnchorEntity a, DamageSource source, float damage) {
        if (a.isRemoved()) return false;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            release(level, a, false);
            a.discard();
            return true;
        }
        if (a.phase() == AnchorEntity.LEAVING) return false;
        if (source.getEntity() == null && !source.is(DamageTypeTags.IS_EXPLOSION)) return false;
        float dmg = damage;
        // Only direct melee with a pickaxe in the main hand counts: 6 damage becomes 18 at the
        // default multiplier, against 20 health.
        if (source.getEntity() instanceof LivingEntity l && source.getDirectEntity() == l && l.getMainHandItem().is(ItemTags.PICKAXES)) {
            dmg *= (float) pickaxeMultiplier.d();
        }
        a.health -= dmg;
        RandomSource r = FwipRandom.get(level);
        level.sendParticles(IRON_CHIP.get(), a.getX(), a.getY() + 0.7, a.getZ(), 5, 0.25, 0.3, 0.25, 0.12);
        level.playSound(null, a.getX(), a.getY() + 0.7, a.getZ(), SoundEvents.ANVIL_HIT, SoundSource.NEUTRAL, 0.5f, 0.8f + r.nextFloat() * 0.2f);
        if (a.health <= 0f) breakAnchor(level, a);
        return true;
    }

    /**
     * Plays the break effects, then releases silently and removes the anchor.
     */
    public void breakAnchor(ServerLevel level, AnchorEntity a) {
        level.playSound(null, a.getX(), a.getY() + 0.6, a.getZ(), FwipSounds.ANCHOR_CLUNK.get(), SoundSource.NEUTRAL, 1.5f, 0.8f);
        level.sendParticles(IRON_CHIP.get(), a.getX(), a.getY() + 0.6, a.getZ(), 30, 0.35, 0.4, 0.35, 0.22);
        release(level, a, false);
        a.discard();
    }

    // ──────────────────────────── queries / events ────────────────────────────

    public boolean isAnchored(LivingEntity e) {
        Holder<MobEffect> h = effectHolder();
        return h != null && e.hasEffect(h);
    }

    /**
     * Removed anchors are pruned from the map lazily, when looked up.
     */
    public @Nullable AnchorEntity anchorOf(Entity e) {
        var a = anchors.get(e);
        if (a != null && a.isRemoved()) { anchors.remove(e); return null; }
        return a;
    }

    // when the effect ends, the anchor goes with it
    @Override public void effectEnded(ServerLevel level, LivingEntity e) {
        var a = anchorOf(e);
        if (a != null) release(level, a, true);
    }

    // a pulled host loses its anchor
    @Override public void onPulled(PullContext ctx) { clearEffect(ctx.host()); }

    /**
     * Like onPulled, this delegates to clearEffect.
     */
    @Override public void cancel(LivingEntity host) { clearEffect(host); }

    // ──────────────────────────── effect ────────────────────────────

    @Override public int defaultDuration() { return this.duration.i(); }

    /**
     * The stacks value is ignored; nothing happens outside a server level.
     */
    @Override public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        if (target.level() instanceof ServerLevel level) anchor(level, target, shooter, ticks);
    }

    /**
     * Uses the same player-or-mob radius choice as anchor().
     */
    public double reach(Entity host) { return host instanceof Player ? playerReach.d() : reach.d(); }
    public double pullStrength() { return pull.d(); }
    public double recoil() { return recoil.d(); }
    /**
     * Plain accessors for an anchor's remaining health and life.
     */
    public float health(AnchorEntity a) { return a.health; }
    public int lifeLeft(AnchorEntity a) { return a.life; }
}
