package com.milelor.fwip.dart.behavior.elemental;

import com.milelor.fwip.entity.TemporaryEntity;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Base for the swarm dart entities. A swarm either FOLLOWS a host, sitting at its
 * {@link #anchorOn anchor}, or HOVERS at a world point until its {@link #life} runs out. Leaving
 * switches it to LEAVING, and it is discarded after {@link #LEAVE_TICKS}. Only hovering swarms are
 * saved.
 */
public abstract class SwarmEntity extends Entity implements TemporaryEntity {

    /** {@link #mode} values. */
    public static final int FOLLOW = 0;
    public static final int HOVER = 1;
    public static final int LOST = 2;
    /** Set by {@link #leave}; the entity is discarded after {@link #LEAVE_TICKS}. */
    public static final int LEAVING = 3;

    /**
     * Because tick() decrements before it tests, a leaving swarm is discarded on the 20th server
     * tick after leave().
     */
    public static final int LEAVE_TICKS = 20;

    /**
     * Network entity id of the host, so clients can find it without the uuid. It is -1 when there
     * is no host.
     */
    private static final EntityDataAccessor<Integer> HOST =
            SynchedEntityData.defineId(SwarmEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(SwarmEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COUNT =
            SynchedEntityData.defineId(SwarmEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LIFE =
            SynchedEntityData.defineId(SwarmEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AGE =
            SynchedEntityData.defineId(SwarmEntity.class, EntityDataSerializers.INT);

    /** The entity this follows, stored by uuid so it can be resolved and saved. */
    protected @Nullable UUID hostId;
    protected @Nullable UUID ownerId;
    protected int age;
    /**
     * Countdown used only while in LEAVING mode. It is not saved.
     */
    private int leaving;

    protected SwarmEntity(EntityType<?> type, Level level) {
        super(type, level);
        // The swarm never collides. It is placed only through setPos.
        noPhysics = true;
    }

    public void follow(LivingEntity host, int count, @Nullable UUID owner) {
        this.hostId = host.getUUID();
        this.ownerId = owner;
        entityData.set(HOST, host.getId());
        entityData.set(MODE, FOLLOW);
        entityData.set(COUNT, count);
        entityData.set(LIFE, 0);
        Vec3 p = anchorOn(host);
        setPos(p.x, p.y, p.z);
    }

    /** A {@code life} of {@code 0} hovers without a time limit. */
    public void hover(Vec3 at, int count, int life, @Nullable UUID owner) {
        this.ownerId = owner;
        entityData.set(HOST, -1);
        entityData.set(MODE, HOVER);
        entityData.set(COUNT, count);
        entityData.set(LIFE, life);
        setPos(at.x, at.y, at.z);
    }

    /** The upper torso of the host, at three quarters of its height. */
    public static Vec3 anchorOn(Entity host) {
        // For example, a host 1.8 blocks tall gets an anchor 1.35 blocks above its feet.
        return host.position().add(0, host.getBbHeight() * 0.75, 0);
    }

    public int hostEntityId() {
        return entityData.get(HOST);
    }

    public int mode() {
        return entityData.get(MODE);
    }

    public int count() {
        return entityData.get(COUNT);
    }

    /** Total lifetime in ticks; {@code 0} means no limit. */
    public int life() {
        return entityData.get(LIFE);
    }

    /** The age as last synced to clients; updated every 20 ticks. */
    public int syncedAge() {
        return entityData.get(AGE);
    }

    /** Server-side age in ticks. */
    public int age() {
        return age;
    }

    public @Nullable UUID owner() {
        return ownerId;
    }

    /** The host entity, if it is loaded on the server; {@code null} otherwise. */
    public @Nullable LivingEntity host() {
        if (hostId != null && level() instanceof ServerLevel sl) {
            return sl.getEntity(hostId) instanceof LivingEntity l ? l : null;
        }
        return null;
    }

    protected void setMode(int mode) {
        // Writes only on change, so an unchanged mode is not marked for resync.
        if (entityData.get(MODE) != mode) entityData.set(MODE, mode);
    }

    /** Starts leaving. Idempotent. */
    public void leave() {
        // The early return makes onLeave run once and stops a repeat call from restarting the
        // countdown.
        if (mode() == LEAVING) return;
        setMode(LEAVING);
        leaving = LEAVE_TICKS;
        onLeave();
    }

    protected void onLeave() {
    }

    @Override
    public void tick() {
        super.tick();
        // Runs on both sides, so the client's own age can drift. syncedAge corrects it.
        age++;
        if (level().isClientSide()) return;
        // Clients get ages 20, 40, 60 and so on, not every tick.
        if (age % 20 == 0) entityData.set(AGE, age); // feed the client's view age
        if (mode() == LEAVING) {
            if (--leaving <= 0) discard();
            return;
        }
        // A life of 0 never expires. With a life of 100, the swarm leaves at age 100 and is gone
        // 20 ticks later.
        if (mode() == HOVER && life() > 0 && age >= life()) {
            leave();
            return;
        }
        // This cast holds because client-side ticks returned above.
        serverTick((ServerLevel) level());
    }

    protected abstract void serverTick(ServerLevel level);

    /** Keeps the swarm at the host's anchor and the synced host id current. Always returns true. */
    protected boolean stayOnHost(LivingEntity host) {
        Vec3 p = anchorOn(host);
        // 1.0E-4 is a squared distance, so moves under 0.01 blocks are skipped rather than re-sent
        // every tick.
        if (p.distanceToSqr(position()) > 1.0E-4) setPos(p.x, p.y, p.z);
        if (entityData.get(HOST) != host.getId()) entityData.set(HOST, host.getId());
        return true;
    }

    @Override
    public int lifetime() {
        // With a life of 100 and age 30, this gives 70. It is clamped at 0 once past life, and is
        // 0 when unlimited.
        return life() > 0 ? Math.max(0, life() - age) : 0;
    }

    // Only hovering swarms are saved; following ones are dropped.
    @Override
    public boolean shouldBeSaved() {
        // FOLLOW and LEAVING swarms are never written, so saved data always comes from a hovering
        // swarm.
        return mode() == HOVER && super.shouldBeSaved();
    }

    @Override
    public boolean savesToDisk() {
        return mode() == HOVER;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(HOST, -1);
        builder.define(MODE, FOLLOW);
        builder.define(COUNT, 8);
        builder.define(LIFE, 0);
        builder.define(AGE, 0);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // A missing mode reads as HOVER, matching the only mode that is ever saved.
        entityData.set(MODE, input.getIntOr("mode", HOVER));
        entityData.set(COUNT, input.getIntOr("count", 8));
        entityData.set(LIFE, input.getIntOr("life", 0));
        this.age = input.getIntOr("age", 0);
        this.ownerId = input.read("owner", UUIDUtil.CODEC).orElse(null);
        // The synced HOST id is not restored and keeps its defined -1 until stayOnHost sets it.
        this.hostId = input.read("host", UUIDUtil.CODEC).orElse(null);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("mode", mode());
        output.putInt("count", count());
        output.putInt("life", life());
        output.putInt("age", age);
        if (ownerId != null) output.store("owner", UUIDUtil.CODEC, ownerId);
        if (hostId != null) output.store("host", UUIDUtil.CODEC, hostId);
    }

    // Untouchable: not pickable, not attackable, ignored by pistons and block triggers, no passengers.

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return false;
    }

    @Override
    protected boolean couldAcceptPassenger() {
        return false;
    }

    @Override
    public final boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Final, so subclasses cannot make the swarm take damage.
        return false;
    }
}
