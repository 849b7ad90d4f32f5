/*
 * Drives a short-lived, server-ticked cloud entity made by launch() with a start point, a
 * direction and an optional player whose UUID is kept as the cause of the strikes. Each travel
 * tick moves it from start by a growing share of the configured distance, lifts it out of solid
 * blocks, emits rain, sparks and a periodic sound, and spawns the strikes that have come due. Once
 * travel and strikes are both done, it switches to a 20-tick fade and then discards itself. It
 * cannot be damaged, pushed, burned or saved.
 */
package com.milelor.fwip.dart.behavior.absurd.meta;

import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.world.Protection;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A small thundercloud that travels along a direction, trails rain, drops lightning at evenly spaced
 * points along its path, then fades out.
 */
public class MiniThundercloudEntity extends Entity implements TemporaryEntity {
    /**
     * Synced byte flag, 0 while travelling and 1 once fading, so clients can read fading() without
     * the server-only fade counter.
     */
    private static final EntityDataAccessor<Byte> DATA_FADING =
            SynchedEntityData.defineId(MiniThundercloudEntity.class, EntityDataSerializers.BYTE);

    /**
     * start and dir are set only by launch(). The defaults are only what an instance built another
     * way would use.
     */
    private Vec3 start = Vec3.ZERO;
    private Vec3 dir = new Vec3(0, 0, 1);
    /**
     * The UUID is stored instead of the entity, and strike() resolves it to an online player each
     * time.
     */
    private @Nullable UUID tickler;
    /**
     * age counts travel ticks, struck counts strikes spawned so far, and fade stays -1 while
     * travelling, then counts fade ticks from 0.
     */
    private int age;
    private int struck;
    private int fade = -1;
    /**
     * lift only ever grows, so after climbing over an obstacle the cloud keeps that height for the
     * rest of its path.
     */
    private double lift; // accumulated climb over blocks in the path

    public MiniThundercloudEntity(EntityType<? extends MiniThundercloudEntity> type, Level level) {
        super(type, level);
        // With noPhysics and no gravity, position comes only from setPos in tick(), never from
        // movement or collisions.
        noPhysics = true;
        setNoGravity(true);
    }

    /**
     * dir is scaled directly by the distance in tick(), so a non-unit dir changes how far the
     * cloud travels by its length.
     */
    static MiniThundercloudEntity launch(ServerLevel level, Vec3 from, Vec3 dir, @Nullable Entity tickler) {
        MiniThundercloudEntity c = new MiniThundercloudEntity(AbsurdMeta.MINI_THUNDERCLOUD.get(), level);
        c.start = from;
        c.dir = dir;
        c.tickler = tickler != null ? tickler.getUUID() : null;
        // atan2 in radians times RAD_TO_DEG gives degrees, minus 90 for yaw. For example, dir
        // (0,0,1) gives 90 - 90 = 0, and dir (1,0,0) gives -90.
        c.snapTo(from.x, from.y, from.z, (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90, 0);
        level.addFreshEntity(c);
        return c;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_FADING, (byte) 0);
    }

    public boolean fading() {
        return entityData.get(DATA_FADING) != 0;
    }

    @Override
    public void tick() {
        super.tick();
        // On the client only super.tick() runs; all movement, strikes and the fade logic stay on
        // the server.
        if (!(level() instanceof ServerLevel level)) return;
        WeatherOrganDart d = WeatherOrganDart.get();

        // Fade phase: for example, fade goes 0 to 20 over twenty ticks and the cloud is discarded
        // on the tick it reaches 20, raining one particle per tick until then.
        if (fade >= 0) {
            if (++fade >= 20) discard();
            rain(level, 1);
            return;
        }

        age++;
        // Clamped to at least 1 so that age / travel below never divides by zero.
        int travel = Math.max(1, d.thunderTicks.i());
        // With thunderDistance 10 and travel 40, age 20 gives 10 * 0.5 = 5 blocks; from age 40 on
        // the ratio is capped at 1, so the cloud stays at 10.
        double dist = d.thunderDistance.d() * Math.min(1.0, age / (double) travel);
        Vec3 at = start.add(dir.scale(dist));
        // Climb out of solid blocks, at most four blocks per tick.
        BlockPos p = BlockPos.containing(at.x, at.y + lift, at.z);
        // Each tick climbs at most four blocks, so a taller wall is cleared over several ticks
        // instead of in one jump.
        for (int i = 0; i < 4 && !level.getBlockState(p).getCollisionShape(level, p).isEmpty(); i++) {
            lift += 1;
            p = p.above();
        }
        setPos(at.x, at.y + lift, at.z);

        rain(level, 2);
        // age % 20 == 1 plays the sound at ages 1, 21, 41 and so on, so it sounds on the first
        // travel tick.
        if (age % 20 == 1 && WeatherOrganDart.get().organSounds.on()) MetaUtil.sound(level, position(),
                MetaSounds.ORGAN_THUNDER.get(), SoundSource.WEATHER, 0.7F, 1.4F);
        if (age % 3 == 0) level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                getX(), getY() + 0.1, getZ(), 2, 0.4, 0.15, 0.4, 0.05);

        // Strikes land at evenly spaced moments over the travel time
        int strikes = Math.max(1, d.thunderStrikes.i());
        // With 3 strikes over 30 ticks, age 10 gives floor(1.0) = 1, age 20 gives 2 and age 30
        // gives 3. The 1.0e-6 keeps a product such as 2.9999999 from flooring to 2, and the while
        // loop spawns several strikes in one tick when more strikes than ticks are configured.
        int due = (int) Math.floor(Math.min(1.0, age / (double) travel) * strikes + 1.0e-6);
        while (struck < due) {
            struck++;
            strike(level);
        }
        // Since due reaches strikes exactly when age reaches travel, both conditions normally hold
        // on the same tick and fading begins right then.
        if (age >= travel && struck >= strikes) {
            fade = 0;
            entityData.set(DATA_FADING, (byte) 1);
        }
    }

    private void rain(ServerLevel level, int n) {
        level.sendParticles(ParticleTypes.FALLING_WATER, getX(), getY() - 0.1, getZ(),
                n, 0.35, 0.05, 0.35, 0.0);
    }

    private void strike(ServerLevel level) {
        // A NaN result means no surface was found within 32 blocks below, and the bolt is then
        // placed 3 blocks under the cloud.
        double ground = MetaUtil.surfaceBelow(level, getX(), getY(), getZ(), 32);
        Vec3 at = new Vec3(getX(), Double.isNaN(ground) ? getY() - 3 : ground, getZ());

        LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
        // If the bolt cannot be created, this strike is skipped but still counted in struck.
        if (bolt == null) return;
        bolt.snapTo(at);
        // The cause is set only when the stored UUID belongs to a player currently in this level;
        // otherwise the bolt has no cause.
        ServerPlayer cause = tickler != null
                && level.getPlayerByUUID(tickler) instanceof ServerPlayer sp ? sp : null;
        if (cause != null) bolt.setCause(cause);
        // Real lightning may only set fire where protection allows placing fire.
        BlockPos firePos = BlockPos.containing(at);
        BlockState fire = BaseFireBlock.getState(level, firePos);
        // With realLightning off, mayBurn is false, so every bolt is visual only and the
        // entity-hit block below is skipped too.
        boolean real = WeatherOrganDart.get().realLightning.on();
        boolean mayBurn = real && Protection.canPlace(level, firePos, fire, cause, Direction.UP);
        if (!mayBurn) bolt.setVisualOnly(true);
        level.addFreshEntity(bolt);
        // Visual-only bolts don't hit entities by themselves, so hit them here when real lightning is on
        // but fire isn't allowed (the bolt's 3-block box, widened upward).
        if (!mayBurn && real) {
            List<Entity> hit = level.getEntities(bolt, new AABB(
                    at.x - 3, at.y - 3, at.z - 3, at.x + 3, at.y + 9, at.z + 3), Entity::isAlive);
            for (Entity e : hit) e.thunderHit(level, bolt);
        }
    }

    // A cloud can't be damaged
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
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
        return PushReaction.IGNORE; // pistons push blocks, not a cloud
    }

    /**
     * Returning true keeps explosions from affecting the cloud.
     */
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean fireImmune() {
        return true; // a cloud doesn't burn
    }

    @Override
    public boolean displayFireAnimation() {
        return false;
    }

    @Override
    public int lifetime() {
        return 0; // the tick owns the lifecycle
    }

    @Override
    public boolean savesToDisk() {
        return false; // never persisted
    }

    @Override
    public boolean shouldBeSaved() {
        // Together with savesToDisk, this keeps the cloud out of saved data, so start, dir,
        // tickler and the counters exist only in memory.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
