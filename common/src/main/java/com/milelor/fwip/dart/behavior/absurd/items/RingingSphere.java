/*
 * Runs a sphere entity that the static spawn method creates, sizes, drops and sets rolling in a
 * random direction. On the server, each tick counts down its remaining life, applies gravity,
 * moves it, reflects any horizontal velocity that a wall blocked, and rings on hard wall impacts.
 * It then damages and knocks back living entities it rolls into at speed, with a per-victim
 * cooldown. Taking damage only kicks and re-rings it; it disappears through pop() when its life
 * reaches zero. Size, last ring time and total life are synced to clients, while the countdown
 * lives only in the server field and save data.
 */
package com.milelor.fwip.dart.behavior.absurd.items;

import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.util.FwipRandom;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A ball that bounces, rings and hurts what it rolls into.
 * Hitting it re-rings it rather than popping it; running out of life pops it.
 */
public class RingingSphere extends Entity implements TemporaryEntity, SoundTaxDart.SoundObject {

    /**
     * Diameter, used for both width and height of the box; a change triggers refreshDimensions
     * through onSyncedDataUpdated.
     */
    private static final EntityDataAccessor<Float> DATA_SIZE =
            SynchedEntityData.defineId(RingingSphere.class, EntityDataSerializers.FLOAT);
    /**
     * Holds the game time of the last ring plus one, so 0 (the default) only appears before the
     * first ring.
     */
    private static final EntityDataAccessor<Integer> DATA_RING =
            SynchedEntityData.defineId(RingingSphere.class, EntityDataSerializers.INT);
    /**
     * Total lifetime set at spawn; the countdown itself is the unsynced life field.
     */
    private static final EntityDataAccessor<Integer> DATA_LIFE =
            SynchedEntityData.defineId(RingingSphere.class, EntityDataSerializers.INT);

    /**
     * Ticks left, decremented once per server tick; reaching zero pops the sphere.
     */
    private int life = 600;
    /**
     * Looked up again for every rolling hit; if it is null or not found in the level, the sphere
     * itself is the attacker.
     */
    private @Nullable UUID owner;
    /**
     * Victim UUID to game time of its last rolling hit; pruned in rollInto once it holds more than
     * 64 entries.
     */
    private final Map<UUID, Long> lastHit = new HashMap<>();

    public RingingSphere(EntityType<? extends RingingSphere> type, Level level) {
        super(type, level);
    }

    /** Drops the sphere near the given centre and rolls it away in a random direction. */
    public static @Nullable RingingSphere spawn(ServerLevel level, Vec3 centre, @Nullable Entity source) {
        SoundTaxDart cfg = SoundTaxDart.get();

        RingingSphere s = new RingingSphere(AbsurdItems.RINGING_SPHERE.get(), level);
        s.entityData.set(DATA_SIZE, (float) cfg.sphereDiameter.d());
        // Resizing here makes getBbHeight below use the configured diameter instead of the default
        // 2.
        s.refreshDimensions();
        // A configured lifetime of 0 or less becomes 1, so the sphere lasts one tick and the
        // synced total stays positive.
        s.life = Math.max(1, cfg.sphereLifetime.i());
        s.entityData.set(DATA_LIFE, s.life);
        s.owner = source != null ? source.getUUID() : null;

        // The height passed is rounded up to whole blocks, e.g. a 2.5 diameter asks for 3.
        Vec3 at = ItemsUtil.standAt(level, new Vec3(centre.x, centre.y, centre.z), Mth.ceil(s.getBbHeight()));
        RandomSource r = FwipRandom.get(level);
        s.snapTo(at.x, at.y, at.z, r.nextFloat() * 360f, 0f);

        // Heading is uniform over 0 to 2π; the configured roll speed is split across x and z, plus
        // a small 0.15 upward hop.
        double angle = r.nextDouble() * Math.PI * 2;
        double sp = cfg.sphereStartRoll.d();
        s.setDeltaMovement(Math.cos(angle) * sp, 0.15, Math.sin(angle) * sp);

        // If the level refuses the entity, no sound or particles play and the caller gets null.
        if (!level.addFreshEntity(s)) return null;
        ItemsUtil.sound(level, at, ItemsSounds.TAX_SPHERE_GONG.get(), SoundSource.NEUTRAL, 2f, 0.7f);
        level.sendParticles(ItemsParticles.TAX_WAVE.get(), at.x, at.y + s.getBbHeight() * 0.5, at.z,
                6, 0.6, 0.6, 0.6, 0);
        // Stamps the spawn as a ring, just as ring() does.
        s.ringStamp(level);
        return s;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_SIZE, 2f);
        builder.define(DATA_RING, 0);
        builder.define(DATA_LIFE, 600);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // Clients receive the size through sync and rebuild their box here.
        if (DATA_SIZE.equals(accessor)) refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        float d = size();
        return EntityDimensions.scalable(d, d);
    }

    public float size()       { return entityData.get(DATA_SIZE); }
    public int ringTime()     { return entityData.get(DATA_RING); }
    public int totalLife()    { return entityData.get(DATA_LIFE); }

    private void ringStamp(ServerLevel level) {
        // The mask keeps the value within 30 bits so the +1 still fits a positive int; e.g. game
        // time 5 stores 6.
        entityData.set(DATA_RING, (int) (level.getGameTime() & 0x3FFFFFFF) + 1);
    }

    /** Plays the ring sound and wave particles, louder for harder hits. */
    public void ring(ServerLevel level, float strength) {
        RandomSource r = FwipRandom.get(level);
        // Volume is 0.6 plus strength, clamped to 0.6–2.5; a wall hit at speed 0.3 gives 0.9.
        // Pitch varies from 0.8 to 1.05.
        float vol = Mth.clamp(0.6f + strength, 0.6f, 2.5f);
        ItemsUtil.sound(level, position().add(0, getBbHeight() * 0.5, 0), ItemsSounds.TAX_SPHERE_RING.get(),
                SoundSource.NEUTRAL, vol, 0.8f + r.nextFloat() * 0.25f);
        level.sendParticles(ItemsParticles.TAX_WAVE.get(), getX(), getY() + getBbHeight() * 0.5, getZ(),
                3, getBbWidth() * 0.4, getBbHeight() * 0.4, getBbWidth() * 0.4, 0);
        ringStamp(level);
    }

    @Override
    public float maxUpStep() {
        // Rolling fast lets the ball climb a full block step.
        return getDeltaMovement().horizontalDistance() > 0.18 ? 1.05f : 0.6f;
    }

    @Override public int lifetime() { return life; }

    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isPushable() { return true; }

    @Override
    public void push(Entity entity) {
        if (entity.isPassengerOfSameVehicle(this) || entity.noPhysics || noPhysics) return;
        double dx = getX() - entity.getX();
        double dz = getZ() - entity.getZ();
        // Distance is the larger axis offset, not the straight-line one; centres under 0.01 apart
        // are skipped to avoid dividing by nearly zero.
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        // Example: a largest offset of 4 gives d = 2, so dx = 4 becomes 2, k = 0.02, and the push
        // is 0.04. Only the sphere is moved; the other entity gets nothing back.
        d = Math.sqrt(d);
        dx /= d; dz /= d;
        // Gentle nudge only.
        double k = Math.min(1, 1 / d) * 0.04;
        push(dx * k, 0, dz * k);
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) {
        // Never acts as a solid collision box.
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() { return PushReaction.PUSH_ONLY; }

    @Override
    public void tick() {
        super.tick();
        // All motion, collision and damage run only on the server; clients just run the base tick
        // and follow sync.
        if (!(level() instanceof ServerLevel level)) return;

        // Running out of life plays a soft ring and removes the sphere before any movement this
        // tick.
        if (--life <= 0) { ring(level, 0.2f); pop(); return; }

        SoundTaxDart cfg = SoundTaxDart.get();
        // Gravity of 0.06 is added before moving, so v is the intended displacement for this tick.
        Vec3 v = getDeltaMovement().add(0, -0.06, 0);
        Vec3 old = position();
        move(MoverType.SELF, v);
        // Any axis where the actual displacement differs from v by more than 1e-4 was blocked by a
        // collision.
        Vec3 moved = position().subtract(old);

        double bounce = cfg.sphereBounce.d();
        // A horizontal shortfall while the sphere also moved 0.5 or more vertically, as when
        // stepping up, does not count as a wall hit.
        boolean hitX = Math.abs(moved.x - v.x) > 1e-4 && Math.abs(moved.y) < 0.5;
        boolean hitZ = Math.abs(moved.z - v.z) > 1e-4 && Math.abs(moved.y) < 0.5;
        // A blocked axis reverses and scales by the bounce factor; e.g. v.x 0.4 with bounce 0.6
        // becomes -0.24.
        double vx = hitX ? -v.x * bounce : v.x;
        double vz = hitZ ? -v.z * bounce : v.z;
        double vy = v.y;
        // A blocked vertical move bounces only when falling faster than 0.25, at half the bounce
        // factor (v.y -0.5 with bounce 0.6 gives 0.15); otherwise vertical speed is zeroed.
        if (Math.abs(moved.y - v.y) > 1e-4) vy = v.y < -0.25 ? -v.y * bounce * 0.5 : 0;

        // Uses pre-collision speed, so the ring strength reflects the impact rather than the
        // rebound.
        double speedBefore = v.horizontalDistance();
        if ((hitX || hitZ) && speedBefore > 0.15) ring(level, (float) speedBefore);

        // Ground friction comes from the config; in the air horizontal drag is 0.99, and vertical
        // drag is always 0.98.
        double f = onGround() ? cfg.sphereRollFriction.d() : 0.99;
        setDeltaMovement(vx * f, vy * 0.98, vz * f);

        // Runs after the velocity update, so rolling damage uses the speed left after bounces and
        // friction.
        rollInto(level, cfg);
    }

    /** Damages and knocks back living entities the sphere rolls into at speed. */
    private void rollInto(ServerLevel level, SoundTaxDart cfg) {
        Vec3 v = getDeltaMovement();
        double speed = v.horizontalDistance();
        // Below the configured fast speed the sphere rolls harmlessly.
        if (speed < cfg.sphereFastSpeed.d()) return;

        long now = level.getGameTime();
        Vec3 dir = new Vec3(v.x, 0, v.z).normalize();
        Entity ownerEntity = owner == null ? null : level.getEntity(owner);
        boolean hitAny = false;

        // The 0.1 inflation catches entities just touching the sphere; the sphere itself is
        // excluded.
        for (Entity e : level.getEntities(this, getBoundingBox().inflate(0.1),
                e -> e instanceof LivingEntity living && living.isAlive() && !living.isSpectator())) {
            LivingEntity victim = (LivingEntity) e;
            Long last = lastHit.get(victim.getUUID());
            // With a cooldown of 10 and a hit at tick 100, the same victim is skipped at 105 and
            // hit again at 110. The timestamp is recorded even if the damage is later refused.
            if (last != null && now - last < cfg.sphereHitCooldown.i()) continue;
            lastHit.put(victim.getUUID(), now);

            DamageSource src = FwipDamageTypes.source(level, AbsurdItems.RINGING_SPHERE_DAMAGE,
                    this, ownerEntity != null ? ownerEntity : this);
            float dmg = (float) cfg.sphereDamage.d();
            if (victim.hurtServer(level, src, dmg)) {
                // Knockback runs only if the damage landed, with strength speed×1.5 capped at 1.5
                // (speed 0.5 gives 0.75). The direction is negated so the victim is pushed along
                // the sphere's travel.
                victim.knockback(Math.min(1.5, speed * 1.5), -dir.x, -dir.z, src, dmg);
            }
            hitAny = true;
        }

        // One ring and one 30% horizontal slowdown per tick, however many entities were hit.
        if (hitAny) {
            ring(level, (float) speed);
            // Knock a bit of speed off it after a hit.
            setDeltaMovement(v.x * 0.7, v.y, v.z * 0.7);
        }

        // Only entries older than 200 ticks are dropped, so the map can stay above 64 while many
        // hits are recent.
        if (lastHit.size() > 64) lastHit.entrySet().removeIf(en -> now - en.getValue() > 200);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        if (isRemoved()) return false;
        // Hits kick and re-ring it instead of breaking it.
        Vec3 dir = null;
        Entity direct = source.getDirectEntity();
        // Direction priority: a moving projectile's velocity, then a living attacker's look
        // direction, then away from the source position.
        if (direct instanceof Projectile projectile && projectile.getDeltaMovement().lengthSqr() > 1.0E-6) {
            dir = projectile.getDeltaMovement();
        } else if (source.getEntity() instanceof LivingEntity living) {
            dir = living.getViewVector(1);
        } else if (source.getSourcePosition() != null) {
            dir = position().subtract(source.getSourcePosition());
        }
        if (dir != null) {
            Vec3 flat = new Vec3(dir.x, 0, dir.z);
            // A purely vertical direction gives no kick, but the sphere still rings; a kick adds
            // the configured horizontal speed and 0.12 upward.
            if (flat.lengthSqr() > 1.0E-6) {
                flat = flat.normalize();
                double k = SoundTaxDart.get().sphereKick.d();
                setDeltaMovement(getDeltaMovement().add(flat.x * k, 0.12, flat.z * k));
            }
        }
        // Strength is 0.4 plus a tenth of the damage, capped at 1.5; 5 damage gives 0.9, which
        // rings at volume 1.5.
        ring(level, Math.min(1.5f, 0.4f + damage * 0.1f));
        // Returning false reports no damage taken; the sphere has no health to lose.
        return false;
    }

    @Override
    public void pop() {
        // Effects play only on the server and only once, but discard runs either way.
        if (level() instanceof ServerLevel level && !isRemoved()) {
            ItemsUtil.sound(level, position(), ItemsSounds.TAX_POP.get(), SoundSource.NEUTRAL, 1f, 0.6f);
            level.sendParticles(ItemsParticles.TAX_WAVE.get(), getX(), getY() + getBbHeight() * 0.5, getZ(),
                    8, getBbWidth() * 0.4, getBbHeight() * 0.4, getBbWidth() * 0.4, 0);
        }
        discard();
    }

    public int lifeLeft() {
        return life;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Defaults match defineSynchedData; a missing owner reads as null.
        entityData.set(DATA_SIZE, input.getFloatOr("size", 2f));
        life = input.getIntOr("life", 600);
        entityData.set(DATA_LIFE, input.getIntOr("total_life", 600));
        owner = input.read("owner", UUIDUtil.CODEC).orElse(null);
        refreshDimensions();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("size", size());
        output.putInt("life", life);
        output.putInt("total_life", totalLife());
        // Owner is written only when set, matching the null default on load.
        if (owner != null) output.store("owner", UUIDUtil.CODEC, owner);
    }
}
