/*
 * Keeps the state of one anchor in the world. Its phase, host link, chain reach, surface height,
 * landing tick, hook flag and lean are synced values that clients can read, and the plain fields
 * hold state the client is not sent. On the server each tick and each hit is handed to the
 * AnchorDart instance, and without one the anchor removes itself on tick and takes no damage. The
 * ring, pivot and chainLength helpers work out where the chain attaches and how long it is from
 * the position, surface and reach. Saving and loading cover the synced values and only two of the
 * plain fields.
 */
package com.milelor.fwip.dart.behavior.movement;

import com.milelor.fwip.entity.TemporaryEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LinearInterpolationHandler;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class AnchorEntity extends Entity implements TemporaryEntity {

	/**
	 * Values of PHASE. isSet counts HOLDING and OPEN_HOOK as set, and only then can other entities
	 * collide with the anchor.
	 */
	public static final int FALLING = 0;
	public static final int SINKING = 1;
	public static final int HOLDING = 2;
	public static final int OPEN_HOOK = 3;
	public static final int LEAVING = 4;

	private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(AnchorEntity.class, EntityDataSerializers.INT);
	/**
	 * Host network id, -1 when there is none. It is not saved, so after a load host() returns null
	 * until setHost runs again, even though hostId was restored.
	 */
	private static final EntityDataAccessor<Integer> HOST = SynchedEntityData.defineId(AnchorEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> REACH = SynchedEntityData.defineId(AnchorEntity.class, EntityDataSerializers.FLOAT);
	// Surface height the chain rises to, or NaN if there is none.
	private static final EntityDataAccessor<Float> SURFACE = SynchedEntityData.defineId(AnchorEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Integer> LANDED_AT = SynchedEntityData.defineId(AnchorEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> HOOKED = SynchedEntityData.defineId(AnchorEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Float> LEAN = SynchedEntityData.defineId(AnchorEntity.class, EntityDataSerializers.FLOAT);

	/**
	 * These fields are not synced. Only hostId, shooterId, life and health are saved, and every
	 * other field starts from its default after a reload.
	 */
	@Nullable UUID hostId;
	@Nullable UUID shooterId;
	int life;
	float health = 20f;
	float surfaceSeen = Float.NaN;
	boolean taut;
	int tautTicks;
	int beyond;
	int unlinked;
	int leaving;
	int fallTicks;

	public AnchorEntity(EntityType<?> type, Level level) {
		super(type, level);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(PHASE, FALLING);
		builder.define(HOST, -1);
		builder.define(REACH, 5f);
		builder.define(SURFACE, Float.NaN);
		builder.define(LANDED_AT, 0);
		builder.define(HOOKED, false);
		builder.define(LEAN, 0f);
	}

	@Override
	protected InterpolationHandler createInterpolationHandler() {
		// Clients move the anchor between received positions over 3 steps.
		return LinearInterpolationHandler.create(this, 3);
	}

	public int phase() {
		return entityData.get(PHASE);
	}

	void setPhase(int phase) {
		entityData.set(PHASE, phase);
	}

	public int hostEntityId() {
		return entityData.get(HOST);
	}

	void setHost(@Nullable Entity host) {
		this.hostId = host == null ? null : host.getUUID();
		entityData.set(HOST, host == null ? -1 : host.getId());
	}

	public @Nullable Entity host() {
		int id = hostEntityId();
		// The lookup can still return null if the host is not loaded on this side.
		return id < 0 ? null : level().getEntity(id);
	}

	public float reach() {
		return entityData.get(REACH);
	}

	void setReach(float r) {
		entityData.set(REACH, r);
	}

	public float surface() {
		return entityData.get(SURFACE);
	}

	void setSurface(float y) {
		entityData.set(SURFACE, y);
	}

	public int landedAt() {
		return entityData.get(LANDED_AT);
	}

	void setLandedAt(int t) {
		entityData.set(LANDED_AT, t);
	}

	public boolean hooked() {
		return entityData.get(HOOKED);
	}

	void setHooked(boolean h) {
		entityData.set(HOOKED, h);
	}

	public float lean() {
		return entityData.get(LEAN);
	}

	void setLean(float yaw) {
		entityData.set(LEAN, yaw);
	}

	public boolean isSet() {
		int p = phase();
		return p == HOLDING || p == OPEN_HOOK;
	}

	// Chain attach point above the anchor's base.
	public Vec3 ring() {
		return position().add(0, AnchorDart.RING_HEIGHT, 0);
	}

	// Point between the ring and the surface closest to the host's height.
	public Vec3 pivot(Vec3 hostPos) {
		Vec3 r = ring();
		float s = surface();
		// With no surface, or a surface at or below the ring, the pivot is the ring itself. With
		// the ring at y 60 and the surface at 64, a host at y 70 gives a pivot at 64 and a host at
		// 62 gives 62.
		if (Float.isNaN(s) || s <= r.y) return r;
		return new Vec3(r.x, Math.clamp(hostPos.y, r.y, s), r.z);
	}

	// Reach plus the depth of the ring below the surface.
	public double chainLength() {
		float s = surface();
		// Depth is clamped at zero. With reach 5, surface 64 and ring 60 the length is 5 + 4 = 9.
		double depth = Float.isNaN(s) ? 0 : Math.max(0, s - ring().y);
		return reach() + depth;
	}

	@Override
	public void tick() {
		super.tick();
		// Phase logic runs only on the server, and clients just follow the synced values.
		if (level() instanceof ServerLevel level) {
			AnchorDart d = AnchorDart.get();
			// Without an AnchorDart nothing can drive the anchor, so it is removed.
			if (d == null) {
				discard();
				return;
			}
			d.tickAnchor(level, this);
		}
	}

	void fall(double gravity, double sinkSpeed) {
		Vec3 v = getDeltaMovement();
		if (isInWater()) {
			// In water, horizontal speed is damped by 0.8 and downward speed is capped at
			// sinkSpeed. With gravity 0.08, v.y -0.1 and sinkSpeed 0.05, the result is max(-0.132,
			// -0.05) = -0.05.
			v = new Vec3(v.x * 0.8, Math.max(v.y - gravity * 0.4, -sinkSpeed), v.z * 0.8);
		} else {
			// In air, gravity is applied first and then 0.98 drag on all three axes.
			v = new Vec3(v.x * 0.98, (v.y - gravity) * 0.98, v.z * 0.98);
		}
		setDeltaMovement(v);
		move(MoverType.SELF, v);
	}

	void stay() {
		setDeltaMovement(Vec3.ZERO);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
		AnchorDart d = AnchorDart.get();
		// Damage is refused when there is no AnchorDart.
		return d != null && d.hurtAnchor(level, this, source, damage);
	}

	@Override
	public boolean isPickable() {
		return !isRemoved();
	}

	@Override
	public boolean isAttackable() {
		return true;
	}

	@Override
	public boolean canBeCollidedWith(@Nullable Entity other) {
		return isSet();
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
	protected boolean canAddPassenger(Entity passenger) {
		return false;
	}

	@Override
	protected boolean couldAcceptPassenger() {
		return false;
	}

	@Override
	public int lifetime() {
		// The floor of 1 means a life of zero or below still gives a lifetime of 1.
		return Math.max(1, life);
	}

	public BlockPos restingOn() {
		// Probes 0.2 below the base, so an anchor standing exactly on a block top at y 64.0 checks
		// 63.8, which is block y 63.
		return BlockPos.containing(getX(), getY() - 0.2, getZ());
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		hostId = input.read("host", UUIDUtil.CODEC).orElse(null);
		shooterId = input.read("shooter", UUIDUtil.CODEC).orElse(null);
		life = input.getIntOr("life", 0);
		health = input.getFloatOr("health", 20f);
		// The setters write into synced data, so the loaded values also reach clients.
		setPhase(input.getIntOr("phase", FALLING));
		setReach(input.getFloatOr("reach", 5f));
		setSurface(input.getFloatOr("surface", Float.NaN));
		setLandedAt(input.getIntOr("landed_at", 0));
		setHooked(input.getBooleanOr("hooked", false));
		setLean(input.getFloatOr("lean", 0f));
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		// A null UUID is left out, and reading it back gives null through orElse.
		if (hostId != null) {
			output.store("host", UUIDUtil.CODEC, hostId);
		}
		if (shooterId != null) {
			output.store("shooter", UUIDUtil.CODEC, shooterId);
		}
		output.putInt("life", life);
		output.putFloat("health", health);
		output.putInt("phase", phase());
		output.putFloat("reach", reach());
		// NaN is stored as it is, so "no surface" survives a save and load.
		output.putFloat("surface", surface());
		output.putInt("landed_at", landedAt());
		output.putBoolean("hooked", hooked());
		output.putFloat("lean", lean());
	}
}
