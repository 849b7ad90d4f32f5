/*
 * Runs a short-lived tornado on the server. It is placed at a ground point with a travel
 * direction, and each tick it fades its synced strength, steps along the ground, pulls nearby
 * entities into a rising spiral and throws them outward at the top. Tuning is read from
 * WeatherOrganDart on every tick, so changed settings take effect mid-life. The caught map holds
 * each rider's climb state between ticks, and the flung map keeps entities that were just thrown
 * out of reach for a while. Both maps compare entities by identity.
 */
package com.milelor.fwip.dart.behavior.absurd.meta;

import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.entity.TemporaryEntity;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A small, short-lived tornado. It travels along a fixed direction over the ground, catches nearby entities, lifts them up
 * in a spiral and flings them outward at the top. It is not saved and takes no damage.
 */
public class MiniTornadoEntity extends Entity implements TemporaryEntity {
    /**
     * Synced so clients can read the fade value through strength(); only the server-side tick
     * writes it.
     */
    private static final EntityDataAccessor<Float> DATA_STRENGTH =
            SynchedEntityData.defineId(MiniTornadoEntity.class, EntityDataSerializers.FLOAT);

    private Vec3 start = Vec3.ZERO;
    /**
     * Scaled by the per-tick step in advance, so its length multiplies the distance covered each
     * tick; nothing here changes it after launch.
     */
    private Vec3 dir = new Vec3(0, 0, 1);
    /**
     * Counts server ticks since spawn; the fade, the end of life and the sound timing in effects
     * all key off it.
     */
    private int age;
    /**
     * Sum of accepted steps only; a refused step adds nothing.
     */
    private double travelled;
    /**
     * Set once a step is refused and never cleared, so the tornado stays put but keeps catching
     * until its life ends.
     */
    private boolean blocked;
    /** entity → [height gained, orbit angle]. */
    private final Map<Entity, double[]> caught = new IdentityHashMap<>();
    /** recently flung entities, so we don't fling them every tick. */
    private final Map<Entity, Integer> flung = new IdentityHashMap<>();

    public MiniTornadoEntity(final EntityType<? extends MiniTornadoEntity> type, final Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Fields are set before addFreshEntity so the first tick already sees the launch point and
     * direction; yaw and pitch start at zero.
     */
    static MiniTornadoEntity launch(final ServerLevel level, final Vec3 ground, final Vec3 dir) {
        final MiniTornadoEntity t = new MiniTornadoEntity(AbsurdMeta.MINI_TORNADO.get(), level);
        t.start = ground;
        t.dir = dir;
        t.snapTo(ground.x, ground.y, ground.z, 0f, 0f);
        level.addFreshEntity(t);
        return t;
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        builder.define(DATA_STRENGTH, 0f);
    }

    /** 0..1 — visual strength, fading in and out at the ends of the tornado's life. */
    public float strength() {
        return this.entityData.get(DATA_STRENGTH);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }

        final WeatherOrganDart d = WeatherOrganDart.get();
        // Clamped to at least 1 so the per-tick step below never divides by zero.
        final int life = Math.max(1, d.tornadoTicks.i());
        this.age++;

        // fades in over the first 10 ticks and out over the 10 ticks after its life ends
        final float fuelStrength = Mth.clamp(Math.min(this.age / 10f, (life + 10 - this.age) / 10f), 0f, 1f);
        // With life 100, age 5 gives min(0.5, 10.5) = 0.5, age 50 gives 1, age 105 gives 0.5 and
        // age 110 gives 0.
        this.entityData.set(DATA_STRENGTH, fuelStrength);

        // The ten ticks after life let the visuals wind down; riders are let go before the entity
        // is removed.
        if (this.age > life + 10) {
            releaseAll();
            this.discard();
            return;
        }

        if (this.age <= life && !this.blocked) {
            // The step is tornadoDistance divided by life, so an unblocked tornado covers that
            // distance in exactly life ticks.
            advance(level, d.tornadoDistance.d() / life);
        }
        if (this.age <= life) {
            catchAndLift(level, d);
        } else {
            // During fade-out the map is cleared every tick, so nothing new is held and riders
            // keep only their last velocity.
            releaseAll();
        }
        effects(level, fuelStrength);
    }

    /**
     * Probes the surface at the next point, searching from 2.5 above the current height with a
     * limit of 6, and follows it up or down. A NaN result or a surface more than 2 above blocks
     * the tornado for good; at y 64 a surface at 66.4 stops it, while one at 65.5 is climbed.
     */
    private void advance(final ServerLevel level, final double step) {
        final Vec3 next = this.position().add(this.dir.scale(step));
        final double top = MetaUtil.surfaceBelow(level, next.x, this.getY() + 2.5, next.z, 6);
        if (Double.isNaN(top) || top > this.getY() + 2.0) {
            this.blocked = true;
            return;
        }
        this.travelled += step;
        this.setPos(next.x, top, next.z);
    }

    private void catchAndLift(final ServerLevel level, final WeatherOrganDart d) {
        final double r = d.tornadoRadius.d();
        final double h = d.tornadoLift.d();

        // Decrement first, then drop entries at zero, so a cooldown of 40 frees the entity on the
        // 40th call after its fling.
        this.flung.replaceAll((e, t) -> t - 1);
        this.flung.values().removeIf(t -> t <= 0);

        // The box spans the radius sideways and the whole lift height plus one upward, so entities
        // already riding high are found too.
        final AABB box = new AABB(this.getX() - r, this.getY() - 0.5, this.getZ() - r, this.getX() + r, this.getY() + h + 1, this.getZ() + r);
        for (final Entity e : level.getEntitiesOfClass(Entity.class, box, this::catchable)) {
            if (!this.caught.containsKey(e) && !this.flung.containsKey(e)) {
                final double dx = e.getX() - this.getX();
                final double dz = e.getZ() - this.getZ();
                // The box is square; this trims its corners to a circle of radius r.
                if (dx * dx + dz * dz > r * r) {
                    continue;
                }
                // State starts at the height above the tornado's base, never negative, and at the
                // entity's current bearing, so the spiral begins where it stands; an entity found
                // above the lift height is thrown on its first step.
                this.caught.put(e, new double[]{ Math.max(0, e.getY() - this.getY()), Math.atan2(dz, dx) });
            }
        }

        // Climb per tick; lift 6 over 30 lift ticks rises 0.2 per tick and tops out after 30 ticks
        // from ground level.
        final double rise = h / Math.max(1, d.tornadoLiftTicks.i());
        for (final var it = this.caught.entrySet().iterator(); it.hasNext(); ) {
            final var en = it.next();
            final Entity e = en.getKey();
            final double[] st = en.getValue();
            // Dead riders and ones that changed level are dropped so the map keeps no stale
            // entities.
            if (!e.isAlive() || e.level() != level) {
                it.remove();
                continue;
            }

            st[0] += rise;
            // The angle advances 0.45 rad per tick, about 14 ticks per full turn.
            st[1] += 0.45;
            // The orbit radius widens linearly from 0.5 at the base to 1.5 at the top.
            final double orbit = 0.5 + st[0] / h * 1.0;

            if (st[0] >= h) {
                // peak — hurl outward, tumbling.
                final Vec3 out = new Vec3(Math.cos(st[1]), 0, Math.sin(st[1]));
                final Vec3 tangent = new Vec3(-Math.sin(st[1]), 0, Math.cos(st[1]));
                // Adding the tangent to the outward vector aims 45 degrees between them, along the
                // spin; the sum is normalized, scaled by the fling speed and given a 0.35 upward
                // kick.
                final Vec3 v = out.add(tangent).normalize().scale(d.tornadoFling.d()).add(0, 0.35, 0);
                e.setDeltaMovement(v);
                e.needsSync = true;
                e.resetFallDistance();
                // Forty calls of cooldown keep the thrown entity from being caught again straight
                // away by the box check.
                this.flung.put(e, 40);
                it.remove();
                if (WeatherOrganDart.get().organSounds.on()) {
                    MetaUtil.sound(level, e.position(), MetaSounds.ORGAN_FLING.get(), SoundSource.WEATHER, 0.8f,
                            1f + level.getRandom().nextFloat() * 0.3f);
                }
            } else {
                // carry up and around.
                final Vec3 want = new Vec3(this.getX() + Math.cos(st[1]) * orbit, this.getY() + st[0], this.getZ() + Math.sin(st[1]) * orbit);
                Vec3 v = want.subtract(e.position());
                // The velocity is the gap to the orbit point, capped at length 1 so a distant
                // rider is pulled at most one block per tick.
                if (v.lengthSqr() > 1) {
                    v = v.normalize();
                }
                e.setDeltaMovement(v);
                e.needsSync = true;
                e.resetFallDistance();
                if (e instanceof LivingEntity l) {
                    // Living riders turn 25 degrees per tick, with the body following the yaw, so
                    // they visibly spin.
                    l.setYRot(l.getYRot() + 25f);
                    l.setYBodyRot(l.getYRot());
                }
            }
        }
    }

    /**
     * Items qualify only with tornadoItems on. Living entities qualify unless they are temporary,
     * bosses or mobs without AI, and players also need tornadoPlayers on and must not be flying.
     * Any other entity, and any passenger or spectator, is refused.
     */
    private boolean catchable(final Entity e) {
        if (!e.isAlive() || e == this || e.isSpectator() || e.isPassenger()) {
            return false;
        }
        if (e instanceof ItemEntity) {
            return WeatherOrganDart.get().tornadoItems.on();
        }
        if (e instanceof LivingEntity l) {
            if (e instanceof TemporaryEntity) {
                return false;
            }
            if (DartHit.isBoss(l)) {
                return false;
            }
            if (e instanceof Mob m && m.isNoAi()) {
                return false;
            }
            return !(e instanceof Player p) || (!p.getAbilities().flying && WeatherOrganDart.get().tornadoPlayers.on());
        }
        return false;
    }

    /**
     * Only forgets the riders; their velocity is left as last set.
     */
    private void releaseAll() {
        this.caught.clear();
    }

    /**
     * Draws three wind particles per tick at random heights, 120 degrees apart and rotating with
     * age. The radius grows from 0.3 at the base to 1.5 at the top and shrinks with strength.
     * Nothing is drawn at strength 0.05 or below.
     */
    private void effects(final ServerLevel level, final float strength) {
        if (strength <= 0.05f) {
            return;
        }
        final double h = WeatherOrganDart.get().tornadoLift.d();
        for (int i = 0; i < 3; i++) {
            final double y = level.getRandom().nextDouble() * h;
            final double a = this.age * 0.6 + i * Mth.TWO_PI / 3 + y;
            final double rr = (0.3 + y / h * 1.2) * strength;
            level.sendParticles(MetaParticles.ORGAN_WIND.get(), this.getX() + Math.cos(a) * rr, this.getY() + y, this.getZ() + Math.sin(a) * rr,
                    1, 0, 0, 0, 0);
        }
        final BlockState under = level.getBlockState(BlockPos.containing(this.getX(), this.getY() - 0.2, this.getZ()));
        // Dust from the block just under the base, every other tick; air gives none.
        if (!under.isAir() && this.age % 2 == 0) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under), this.getX(), this.getY() + 0.1, this.getZ(), 3, 0.5, 0.05, 0.5, 0.08);
        }
        // Fires at age 1, 21, 41 and so on, so the first sound plays on the first tick.
        if (this.age % 20 == 1 && WeatherOrganDart.get().organSounds.on()) {
            MetaUtil.sound(level, this.position(), MetaSounds.ORGAN_TORNADO.get(), SoundSource.WEATHER, 1f, 1f);
        }
    }

    /**
     * Distance actually moved; stops growing once blocked.
     */
    public double travelled() {
        return this.travelled;
    }

    @Override
    public boolean hurtServer(final ServerLevel level, final DamageSource source, final float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean ignoreExplosion(final Explosion explosion) {
        return true;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    public boolean displayFireAnimation() {
        return false;
    }

    @Override
    public int lifetime() {
        return 0;
    }

    @Override
    public boolean savesToDisk() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // The save hooks below read and write nothing, so no tornado state is kept.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(final ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(final ValueOutput output) {
    }
}
