package com.milelor.fwip.dart.behavior.movement;

import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A ring of pebbles orbiting either a host mob ({@code hostId >= 0}) or, as a trap, a fixed point
 * ({@code hostId == -1}). Pebbles strike living entities they touch and reflect projectiles that
 * cross them; each reflection breaks the pebble that did it.
 */
public class OrbitPebbles extends Entity implements TemporaryEntity {
    /**
     * Entity id of the host, or -1 for a trap ring; the default and every reload set -1.
     */
    private static final EntityDataAccessor<Integer> HOST = SynchedEntityData.defineId(OrbitPebbles.class, EntityDataSerializers.INT);
    /**
     * Bit i set means pebble i is still present; only bits below COUNT are ever read.
     */
    private static final EntityDataAccessor<Integer> MASK = SynchedEntityData.defineId(OrbitPebbles.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COUNT = SynchedEntityData.defineId(OrbitPebbles.class, EntityDataSerializers.INT);
    /**
     * Kept as an int; angle() only uses the difference between the current game time and this
     * value.
     */
    private static final EntityDataAccessor<Integer> START = SynchedEntityData.defineId(OrbitPebbles.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LAP = SynchedEntityData.defineId(OrbitPebbles.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(OrbitPebbles.class, EntityDataSerializers.FLOAT);
    /** {@code -1} = alive; {@code >= 0} = the closing has begun (ticks since). */
    private static final EntityDataAccessor<Integer> ENDING = SynchedEntityData.defineId(OrbitPebbles.class, EntityDataSerializers.INT);

    @Nullable private UUID shooter;
    @Nullable private UUID dart;      // trap only: the dart's uuid (removed → end the ring)
    private int life;                 // trap only: lifetime budget (ticks)
    private int age;                  // trap only: ticks alive
    /** Per-slot contact cooldown ({@link OrbitDart#hitCooldown}): entity id → tick of the last hit. */
    @Nullable private Int2LongOpenHashMap[] lastHit;
    /** projectile id → tick it was reflected. */
    private final Int2LongOpenHashMap blocked = new Int2LongOpenHashMap();
    /** {@code true} once {@link #end} ran — {@link #shouldBeSaved} reads it. */
    private boolean ended;

    public OrbitPebbles(EntityType<?> type, Level level) {
        super(type, level);
        // Moves only through setPos each tick, so no collision or gravity is wanted.
        this.noPhysics = true;
    }

    /** Host mode: the ring follows {@code host}, starting with the pebbles set in {@code mask}. */
    public void setupOnHost(LivingEntity host, @Nullable UUID shooter, int count, int mask, float radius, int lap, long start) {
        entityData.set(HOST, host.getId());
        common(shooter, count, mask, radius, lap, start);
    }

    /** Trap mode: fixed, {@code hostId == -1}, ends after {@code life} ticks or on {@code dart} removal. */
    public void setupTrap(@Nullable UUID dart, @Nullable UUID shooter, int count, float radius, int lap, long start, int life) {
        entityData.set(HOST, -1);
        this.dart = dart;
        this.life = life;
        // All pebbles start present: count 4 gives 0b1111. A count of 0 gives mask 0, so the ring
        // ends on its first tick.
        common(shooter, count, (1 << count) - 1, radius, lap, start);
    }

    private void common(@Nullable UUID shooter, int count, int mask, float radius, int lap, long start) {
        this.shooter = shooter;
        // Clamped to 1..16 so angle() never divides by zero and every slot maps to a mask bit.
        entityData.set(COUNT, Math.max(1, Math.min(16, count)));
        entityData.set(MASK, mask);
        entityData.set(RADIUS, radius);
        // A lap of at least 1 tick keeps angle() from dividing by zero.
        entityData.set(LAP, Math.max(1, lap));
        entityData.set(START, (int) start);
    }

    public int hostId() { return this.entityData.get(HOST); }
    public int mask() { return this.entityData.get(MASK); }
    public int count() { return this.entityData.get(COUNT); }
    public float radius() { return this.entityData.get(RADIUS); }
    public int lap() { return this.entityData.get(LAP); }
    public int startTick() { return this.entityData.get(START); }

    public int ending() { return this.entityData.get(ENDING); }

    @Nullable
    public LivingEntity host() {
        int id = hostId();
        return (id >= 0 && level().getEntity(id) instanceof LivingEntity le) ? le : null;
    }

    /** Angle of slot {@code i} at game-time {@code t}: one full turn per lap plus the slot's equal share of the circle. */
    public double angle(int i, double t) {
        // Example: lap 40 and count 4 put slot 1 a quarter turn (PI/2) ahead of slot 0, and the
        // whole ring turns a quarter every 10 ticks.
        return Math.PI * 2 * (t - startTick()) / lap() + i * (Math.PI * 2) / count();
    }

    /** Pebble {@code i}'s world position about {@code center} at game-time {@code t} ({@link #angle} rotating about Y). */
    public Vec3 pebble(Vec3 center, int i, double t) {
        double a = angle(i, t);
        // The ring is flat: every pebble sits at the center's height.
        return new Vec3(center.x + Math.cos(a) * radius(), center.y, center.z + Math.sin(a) * radius());
    }

    /** Orbit center: the host's mid-body, or (trap) this entity's fixed position. */
    public Vec3 center() {
        LivingEntity h = host();
        // Example: a host 1.8 tall puts the center 0.9 above its feet.
        return h != null ? new Vec3(h.getX(), h.getY() + h.getBbHeight() * 0.5, h.getZ()) : this.position();
    }

    public boolean alive(int i) { return (mask() & (1 << i)) != 0; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // These defaults match the fallbacks used in readAdditionalSaveData.
        b.define(HOST, -1);
        b.define(MASK, 0b1111);
        b.define(COUNT, 4);
        b.define(START, 0);
        b.define(LAP, 40);
        b.define(RADIUS, 1.5F);
        b.define(ENDING, -1);
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server moves the ring and resolves hits; clients just read the synced data.
        if (!(this.level() instanceof ServerLevel sl)) return;
        // end() sets ENDING to 0. The next ticks raise it to 1, 2 and 3, and the entity is
        // discarded on the third tick after end().
        if (ending() >= 0) { this.entityData.set(ENDING, ending() + 1); if (ending() > 2) this.discard(); return; }

        OrbitDart od = OrbitDart.get();
        if (od == null) { this.discard(); return; }          // module off → drop the entity

        LivingEntity host = null;
        if (hostId() >= 0) {
            host = host();
            // Also ends when the host changed dimension or OrbitDart now holds a different ring
            // for it, so a replaced ring does not linger.
            if (host == null || !host.isAlive() || host.level() != sl
                    || !od.hasOrbit(host) || od.pebblesOf(host) != this) { end(sl); return; }
            // Tracks the host's feet; center() adds the half-height separately.
            this.setPos(host.getX(), host.getY(), host.getZ());     // follow the host
        } else {
            // Age rises before the check, so life 400 ends on the 400th tick, and life 0 ends on
            // the first.
            if (++age >= life) { end(sl); return; }
            // trap: end once the dart is gone
            if (dart != null && age % 10 == 0 && sl.getEntity(dart) == null) { end(sl); return; }
        }
        if (mask() == 0) { end(sl); return; }                // nothing left to orbit with

        Vec3 c = center();
        double t = sl.getGameTime();
        int slots = count();
        // Built lazily, and rebuilt if count changed. The cooldowns are not saved, so they start
        // empty after a reload.
        if (lastHit == null || lastHit.length != slots) {
            lastHit = new Int2LongOpenHashMap[slots];
            for (int i = 0; i < slots; i++) lastHit[i] = new Int2LongOpenHashMap();
        }
        // Half the pebble size, used as a radius for boxes and the swept test.
        double pr = od.pebbleSize() * 0.5;

        Entity shooterEnt = shooter != null ? sl.getEntity(shooter) : null;

        // One ring-scale AABB shared by the mob sweep and the projectile sweep.
        AABB ring = new AABB(c, c).inflate(radius() + pr + 0.5, pr + 0.5, radius() + pr + 0.5);
        // The mob query adds 1 more block so a body that only reaches into the ring is still
        // found.
        List<LivingEntity> mobs = sl.getEntitiesOfClass(LivingEntity.class, ring.inflate(1.0), e -> e.isAlive() && !e.isSpectator());

        // Mob contact: test each pebble's box at this tick's position.
        for (int i = 0; i < slots; i++) {
            if (!alive(i)) continue;
            Vec3 p = pebble(c, i, t);
            AABB box = new AABB(p, p).inflate(pr);

            for (LivingEntity e : mobs) {
                // The shooter is spared by UUID too, so this holds even when its entity is not
                // loaded.
                if (e == host || e == shooterEnt || (shooter != null && shooter.equals(e.getUUID()))) continue;     // spare the host and the shooter
                if (!e.getBoundingBox().intersects(box)) continue;
                // Long.MIN_VALUE marks "never hit by this slot". Example: with a cooldown of 10, a
                // hit at tick 100 blocks the same slot until tick 110.
                long lh = lastHit[i].getOrDefault(e.getId(), Long.MIN_VALUE);
                if (lh != Long.MIN_VALUE && (long) t - lh < od.hitCooldown()) continue;
                lastHit[i].put(e.getId(), (long) t);
                strike(sl, e, c, p, shooterEnt, od);
            }
        }

        // Projectile deflection — re-read OrbitDart since it may have changed.
        OrbitDart liveOd = OrbitDart.get();
        List<Projectile> shots = liveOd == null || liveOd.blocksProjectiles()
                ? sl.getEntitiesOfClass(Projectile.class, ring.inflate(4.0), Projectile::isAlive)
                : List.of();
        for (Projectile proj : shots) {
            if (host != null && proj.getOwner() == host) continue;           // spare the host's own shots
            // don't reflect it again while it's still inside the ring
            if (blocked.containsKey(proj.getId()) && (long) t - blocked.get(proj.getId()) < 20) continue;
            Vec3 f0 = proj.position();
            Vec3 f1 = f0.add(proj.getDeltaMovement());       // this tick's travel
            // Pebble radius plus half the projectile width, so the test runs against the
            // projectile's center line.
            double pr2 = pr + proj.getBbWidth() * 0.5;
            for (int i = 0; i < slots; i++) {
                if (!alive(i)) continue;
                // Checks both this tick's and the next tick's pebble position, because the pebble
                // moves while the projectile travels.
                if (segmentHits(f0, f1, pebble(c, i, t + 1), pr2) || segmentHits(f0, f1, pebble(c, i, t), pr2)) {
                    block(sl, proj, i, pebble(c, i, t));
                    // At most one pebble breaks per projectile.
                    break;
                }
            }
        }

        // Periodically prune old hit and reflect records.
        if (lastHit != null && sl.getGameTime() % 100L == 0) {
            for (Int2LongOpenHashMap m : lastHit)
                m.int2LongEntrySet().removeIf(en -> (long) t - en.getLongValue() > 200);
            blocked.int2LongEntrySet().removeIf(en -> (long) t - en.getLongValue() > 40);
        }
    }

    /** Contact hit: pebble damage + outward knockback, with sound and particles. */
    private void strike(ServerLevel sl, LivingEntity e, Vec3 c, Vec3 pebble, @Nullable Entity shooterEnt, OrbitDart od) {
        DamageSource src = FwipDamageTypes.source(sl, FwipDamageTypes.PEBBLE, this, shooterEnt);
        e.hurtServer(sl, src, (float) od.damage());
        // outward knockback: horizontal away from the orbit center (or the pebble's side if the
        // target sits on the center), plus a small upward pop.
        Vec3 out = new Vec3(e.getX() - c.x, 0, e.getZ() - c.z);
        // A target exactly on the center has no outward direction, so the pebble's own direction
        // is used instead.
        if (out.lengthSqr() < 1.0e-6) out = new Vec3(pebble.x - c.x, 0, pebble.z - c.z);
        // The horizontal push is scaled by blastFactor; the upward pop below is push * 0.3,
        // unscaled.
        out = out.normalize().scale(od.push() * Movement1.blastFactor(e));
        Movement1.addVelocity(e, new Vec3(out.x, od.push() * 0.3, out.z));

        sl.playSound(null, pebble.x, pebble.y, pebble.z, FwipSounds.ORBIT_HIT.get(), SoundSource.NEUTRAL, 0.8f, 0.9f + FwipRandom.get(sl).nextFloat() * 0.3f);
        sl.sendParticles(ParticleTypes.CRIT, pebble.x, pebble.y, pebble.z, 3, 0.05, 0.05, 0.05, 0.1);
    }

    /** Reflect the intercepted projectile and break the pebble that did it. */
    private void block(ServerLevel sl, Projectile proj, int slot, Vec3 pebble) {
        // Reverses the projectile's motion and keeps its original owner.
        proj.deflect(ProjectileDeflection.REVERSE, this, EntityReference.of(proj.getOwner()), false, 0.4);
        proj.needsSync = true;                       // the new motion must reach the client
        blocked.put(proj.getId(), sl.getGameTime()); // don't reflect it again next tick
        breakPebble(sl, slot, pebble);
    }

    /** Clear the mask bit + spawn a stone particle burst + persist the mask for a host. */
    public void breakPebble(ServerLevel sl, int slot, Vec3 pebble) {
        // Returns early if the slot is already clear, so a repeat call plays no second sound.
        if (!alive(slot)) return;                       // already broken
        entityData.set(MASK, mask() & ~(1 << slot));
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBBLESTONE.defaultBlockState()),
                pebble.x, pebble.y, pebble.z, 10, 0.08, 0.08, 0.08, 0.1);
        sl.playSound(null, pebble.x, pebble.y, pebble.z, SoundEvents.STONE_BREAK, SoundSource.NEUTRAL, 0.7f, 1.3f);
        LivingEntity h = host();
        OrbitDart od = OrbitDart.get();
        // Hands the reduced mask to OrbitDart for the host; trap rings have no host and skip this.
        if (h != null && od != null) od.saveMask(h, mask());
    }

    /** Does the segment {@code f0→f1} pass within {@code pr} of {@code pb}? Closest-point test. */
    static boolean segmentHits(Vec3 f0, Vec3 f1, Vec3 pb, double pr) {
        Vec3 d = f1.subtract(f0);
        double lenSq = d.lengthSqr();
        // The closest point on the segment is clamped to its ends; a near-zero segment falls back
        // to testing f0 alone. Example: f0 (0,0,0), f1 (2,0,0), pb (1,0.3,0), pr 0.5 gives tt 0.5
        // and distance² 0.09 <= 0.25, a hit.
        double tt = lenSq < 1.0e-9 ? 0 : Math.max(0, Math.min(1, pb.subtract(f0).dot(d) / lenSq));
        return f0.add(d.scale(tt)).distanceToSqr(pb) <= pr * pr;
    }

    /** Begin the close: burst the remaining pebbles, play the gravel break. Idempotent. */
    public void end(ServerLevel sl) {
        if (ended) return;                  // guard against re-entry
        ended = true;
        Vec3 c = center();
        double t = sl.getGameTime();
        for (int i = 0; i < count(); i++) {
            if (!alive(i)) continue;
            Vec3 p = pebble(c, i, t);
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBBLESTONE.defaultBlockState()),
                    p.x, p.y, p.z, 6, 0.06, 0.06, 0.06, 0.05);
        }
        // The gravel sound plays only if some pebble was still present.
        if (mask() != 0)
            sl.playSound(null, c.x, c.y, c.z, SoundEvents.GRAVEL_BREAK, SoundSource.NEUTRAL, 0.6f, 1.2f);
        this.entityData.set(ENDING, 0);   // the tick loop discards after a few ticks
    }

    /** Remaining ticks for a trap; {@code 0} for a hosted ring. */
    @Override
    public int lifetime() {
        // Never negative, even once age passes life.
        return hostId() >= 0 ? 0 : Math.max(0, life - age);
    }

    /** Only trap rings are saved; hosted rings are not. */
    @Override public boolean savesToDisk() { return hostId() < 0; }

    /** A ring that has already ended is never saved. */
    @Override public boolean shouldBeSaved() {
        return savesToDisk() && !ended && super.shouldBeSaved();
    }

    @Override protected void readAdditionalSaveData(ValueInput input) {
        entityData.set(HOST, -1); // entity ids don't survive a reload; only traps are saved
        entityData.set(COUNT, input.getIntOr("count", 4));
        // The fallbacks match defineSynchedData.
        entityData.set(MASK, input.getIntOr("mask", 0b1111));
        entityData.set(RADIUS, input.getFloatOr("radius", 1.5f));
        entityData.set(LAP, input.getIntOr("lap", 40));
        this.life = input.getIntOr("life", 400);
        this.age = input.getIntOr("age", 0);
        this.shooter = input.read("shooter", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        this.dart = input.read("dart", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        // re-anchor START to the current game time, keeping the saved phase within the lap
        int phase = input.getIntOr("phase", 0);
        // Example: saved phase 15 puts START 15 ticks before now, so the pebbles resume at the
        // angle they had when saved.
        this.entityData.set(START, (int) level().getGameTime() - phase);
    }

    @Override protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("count", count());
        output.putInt("mask", mask());
        output.putFloat("radius", radius());
        output.putInt("lap", lap());
        output.putInt("life", life);
        output.putInt("age", age);
        // floorMod keeps the phase in [0, lap). Example: time 1000, start 975, lap 40 gives 25.
        output.putInt("phase", Math.floorMod((int) level().getGameTime() - startTick(), lap()));
        if (shooter != null) output.store("shooter", net.minecraft.core.UUIDUtil.CODEC, shooter);
        if (dart != null) output.store("dart", net.minecraft.core.UUIDUtil.CODEC, dart);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isAttackable() { return false; }
    // not pushed by pistons and doesn't trigger blocks
    @Override public PushReaction getPistonPushReaction() { return PushReaction.IGNORE; }
    @Override public boolean isIgnoringBlockTriggers() { return true; }

    @Override protected boolean canAddPassenger(Entity passenger) { return false; }
    @Override protected boolean couldAcceptPassenger() { return false; }

    // cannot be damaged; the ring ends only through end()
    @Override public final boolean hurtServer(ServerLevel sl, DamageSource source, float amount) { return false; }
}
