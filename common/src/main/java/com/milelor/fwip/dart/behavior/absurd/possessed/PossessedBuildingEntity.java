package com.milelor.fwip.dart.behavior.absurd.possessed;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.dart.behavior.absurd.motion.PerspectiveGiants;
import com.milelor.fwip.entity.BigEntities;
import com.milelor.fwip.entity.BigEntityAccess;
import com.milelor.fwip.entity.BlockScan;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.LongStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * A building woken as a tamable pet. It lifts its blocks into a body, walks on legs, bites,
 * carries a helmsman and prisoners, and puts its blocks back down when it sits or dies.
 */
public final class PossessedBuildingEntity extends TamableAnimal {
	public enum Phase {
		WAKING,
		STANDING,
		SETTLING,
		SAT,
		COLLAPSING,
		LIFTING,
		PLACING
	}

	public static final int HELM_PLACED = 1;
	public static final int HELM_ROOF = 2;
	public static final int HELM_OUT = 4;
	public static final int FLAG_RESTAND = 1;
	public static final int FLAG_RELEASE = 2;
	public static final float SHUDDER_END = 0.15f;
	public static final float HAND_END = 0.3f;
	public static final int SNAP_TICK = 6;

	public static final int BITE_TICKS = 12;
	public static final int TURN_TICKS = 8;

	private static final EntityDataAccessor<Integer> DATA_SHAPE_VERSION = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> DATA_PROGRESS = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> DATA_ROT = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> DATA_YAW = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> DATA_TURN_FROM = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Integer> DATA_TURN_TICK = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> DATA_PHASE = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> DATA_PHASE_TICK = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> DATA_PHASE_LEN = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> DATA_FLAGS = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> DATA_MOUTH = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> DATA_MOUTH_SIDE = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Vector3fc> DATA_MOUTH_POINT = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.VECTOR3);
	private static final EntityDataAccessor<Integer> DATA_BITE_TICK = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> DATA_WAG_CELL = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> DATA_WAG_TICK = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> DATA_LEG = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> DATA_HAND = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<BlockPos> DATA_SIT_ORIGIN = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.BLOCK_POS);

	// --- Synced: the helm (see HouseHelm) --------------------------------------------------------
	/** Helm stand position; its flags are {@link #HELM_PLACED}, {@link #HELM_ROOF} and {@link #HELM_OUT}. */
	static final EntityDataAccessor<BlockPos> DATA_HELM_POS = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.BLOCK_POS);
	static final EntityDataAccessor<Integer> DATA_HELM_FLAGS = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.INT);
	static final EntityDataAccessor<Integer> DATA_WHEEL_TICK = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.INT);
	static final EntityDataAccessor<Float> DATA_WHEEL_SPIN = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.FLOAT);
	static final EntityDataAccessor<Integer> DATA_MOUNT_TICK = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.INT);
	static final EntityDataAccessor<Vector3fc> DATA_MOUNT_FROM = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.VECTOR3);

	/** Tick a jump started; the body crouches into it first. */
	static final EntityDataAccessor<Integer> DATA_JUMP_TICK = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.INT);
	/** tick it landed from a jump (wobble in aftermath). */
	static final EntityDataAccessor<Integer> DATA_LAND_TICK = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.INT);
	/** mouth-vortex toggled at this tick (start/stop lerp) */
	static final EntityDataAccessor<Integer> DATA_SUCK_TICK = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.INT);
	static final EntityDataAccessor<Boolean> DATA_SUCKING = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.BOOLEAN);
	/** Tick of the last spit. */
	static final EntityDataAccessor<Integer> DATA_SPIT_TICK = SynchedEntityData.defineId(
			PossessedBuildingEntity.class,
			EntityDataSerializers.INT);

	public PossessedBuildingEntity(EntityType<? extends PossessedBuildingEntity> type, Level level) {
		super(type, level);
		// Never despawns.
		setPersistenceRequired();
	}

	public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
		return TamableAnimal.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 24.0)
				.add(Attributes.MOVEMENT_SPEED, 0.2)
				.add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
				.add(Attributes.FOLLOW_RANGE, 32.0)
				.add(Attributes.STEP_HEIGHT, 1.0)
				.add(Attributes.ATTACK_DAMAGE, 6.0);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		super.defineSynchedData(b);
		b.define(DATA_SHAPE_VERSION, 0);
		b.define(DATA_PROGRESS, 0);
		b.define(DATA_ROT, 0);
		b.define(DATA_YAW, 0f);
		b.define(DATA_TURN_FROM, 0f);
		// Tick fields start at Integer.MIN_VALUE >> 1, far in the past, so every "now minus tick"
		// animation reads as long finished. Halving keeps the subtraction from overflowing: at
		// game time 1000 the age is about 1,073,742,824 rather than wrapping negative.
		b.define(DATA_TURN_TICK, Integer.MIN_VALUE >> 1);
		b.define(DATA_PHASE, Phase.WAKING.ordinal());
		b.define(DATA_PHASE_TICK, 0);
		b.define(DATA_PHASE_LEN, 40);
		b.define(DATA_FLAGS, 0);
		b.define(DATA_MOUTH, -1);
		b.define(DATA_MOUTH_SIDE, Direction.NORTH.get3DDataValue());
		b.define(DATA_MOUTH_POINT, new Vector3f());
		b.define(DATA_BITE_TICK, Integer.MIN_VALUE >> 1);
		b.define(DATA_WAG_CELL, -1);
		b.define(DATA_WAG_TICK, Integer.MIN_VALUE >> 1);
		b.define(DATA_LEG, 2f);
		b.define(DATA_HAND, 0.25f);
		b.define(DATA_SIT_ORIGIN, BlockPos.ZERO);
		b.define(DATA_HELM_POS, BlockPos.ZERO);
		b.define(DATA_HELM_FLAGS, 0);
		b.define(DATA_WHEEL_TICK, Integer.MIN_VALUE >> 1);
		b.define(DATA_WHEEL_SPIN, 0f);
		b.define(DATA_MOUNT_TICK, Integer.MIN_VALUE >> 1);
		b.define(DATA_MOUNT_FROM, new Vector3f());
		b.define(DATA_JUMP_TICK, Integer.MIN_VALUE >> 1);
		b.define(DATA_LAND_TICK, Integer.MIN_VALUE >> 1);
		b.define(DATA_SUCK_TICK, Integer.MIN_VALUE >> 1);
		b.define(DATA_SUCKING, false);
		b.define(DATA_SPIT_TICK, Integer.MIN_VALUE >> 1);
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
		super.onSyncedDataUpdated(accessor);
		// A shape blob may already be waiting for this version.
		if (level().isClientSide() && DATA_SHAPE_VERSION.equals(accessor)) {
			BuildingSync.applyPending(this);
		}
		if (DATA_ROT.equals(accessor)) {
			// Per-cell collision shapes depend on the rotated block states, so a new rotation
			// drops the cache.
			cellShapes = null;
		}
		// Bounding box comes from the footprint, which lives in the blob rather than in
		// entity data—so recompute whenever anything that moves it arrives.
		if ((DATA_ROT.equals(accessor) || DATA_PHASE.equals(accessor) || DATA_LEG.equals(accessor))
				&& shape != null) {
			setBoundingBox(makeBoundingBox(position()));
			updateBigness();
		}
	}

	/** Install a shape on the client and refresh everything derived from it. */
	void clientApply(BuildingShape s, String extras) {
		shape = s;
		extra = extras;
		cellShapes = null;
		setBoundingBox(makeBoundingBox(position()));
		updateBigness();
		PossessedClientHooks.shapeChanged.accept(this);
	}

	// --- Synced -----------------------------------------------------------------------------------

	public int shapeVersion() {
		return entityData.get(DATA_SHAPE_VERSION);
	}

	/** Cells moved so far during {@code LIFTING} or {@code PLACING}. */
	public int progress() {
		return entityData.get(DATA_PROGRESS);
	}

	/** Whether a cell currently belongs to the body, given lift or place progress. */
	public boolean cellActive(int i) {
		return switch (phase()) {
			case LIFTING -> i < progress();
			case PLACING -> i >= progress();
			default -> true;
		};
	}

	/** Toggle the big and giant entity state to match the current box and phase. */
	void updateBigness() {
		// The cast to Object lets the check compile: this final class does not itself declare
		// BigEntityAccess.
		if (!((Object) this instanceof BigEntityAccess big)) {
			return;
		}
		net.minecraft.world.phys.AABB b = getBoundingBox();
		// A sitting or empty house is never big or giant, whatever its box.
		boolean sat = phase() == Phase.SAT || shape.isEmpty();
		// The test is a strict greater-than, so a 16×16×16 box (exactly 4096) is not giant but
		// 16×16×17 is.
		boolean giant = !sat && b.getXsize() * b.getYsize() * b.getZsize()
				> PossessedBuildingEntity.BIG_VOLUME;
		big.fwip$setGiant(giant);
		boolean big2 = !sat && !isRemoved();
		if (big2 != big.fwip$isBig()) {
			BigEntities.set(this, big2);
		}
	}

	public BuildingShape shape() {
		return shape;
	}

	/** Orientation in {@code [0,3]}—only right angles exist here. */
	public int rot() {
		// Masking keeps any stored value in 0..3: 5 reads as 1 and -1 reads as 3.
		return entityData.get(DATA_ROT) & 3;
	}

	public float turnFromYaw() {
		return entityData.get(DATA_TURN_FROM);
	}

	public int turnTick() {
		return entityData.get(DATA_TURN_TICK);
	}

	public float bodyYaw() {
		return bodyYaw;
	}

	/** The shape as it sits in the world this tick: position, lift, heading, footprint. */
	public HouseFrame frame() {
		return new HouseFrame(getX(), getY(), getZ(), lift(0f), bodyYaw, rot(), shape);
	}

	/** Heading is off a right angle. */
	public boolean isDrifted() {
		return Math.abs(net.minecraft.util.Mth.wrapDegrees(bodyYaw - 90f * rot()))
				> 1.0e-3f;
	}

	public float renderYaw(float pt) {
		// For TURN_TICKS after a snap turn, the heading eases from the recorded start yaw to the
		// new right angle with outBack. Outside that window it is the plain shortest-way lerp from
		// last tick.
		float since = now() - turnTick() + pt;
		if (since < 0 || since >= TURN_TICKS) {
			return bodyYawO + net.minecraft.util.Mth.wrapDegrees(bodyYaw - bodyYawO) * pt;
		}
		float from = turnFromYaw();
		float to = 90f * rot();
		float delta = net.minecraft.util.Mth.wrapDegrees(to - from);
		// A half turn always swings the positive way.
		if (delta == -180f) {
			delta = 180f;
		}
		return from + delta * Ease.outBack(since / TURN_TICKS);
	}

	/** Last tick's actual heading, for interpolation. */
	public float bodyYawO() {
		return bodyYawO;
	}

	public Phase phase() {
		// The synced ordinal is clamped, so a bad value reads as the first or last phase instead
		// of throwing.
		return Phase.values()[net.minecraft.util.Mth.clamp(entityData.get(DATA_PHASE), 0,
				Phase.values().length - 1)];
	}

	public int phaseLength() {
		// At least 1, because liftAt and the phase timing divide by it.
		return Math.max(1, entityData.get(DATA_PHASE_LEN));
	}

	public int flags() {
		return entityData.get(DATA_FLAGS);
	}

	public int mouthCell() {
		return entityData.get(DATA_MOUTH);
	}

	public Direction mouthSide() {
		return Direction.from3DDataValue(entityData.get(DATA_MOUTH_SIDE));
	}

	/** Local coordinates of the mouth, on the {@link #mouthSide()} wall. */
	public Vector3fc mouthPoint() {
		return entityData.get(DATA_MOUTH_POINT);
	}

	public int biteTick() {
		return entityData.get(DATA_BITE_TICK);
	}

	public int wagCell() {
		return entityData.get(DATA_WAG_CELL);
	}

	public int wagTick() {
		return entityData.get(DATA_WAG_TICK);
	}

	public float legLength() {
		return entityData.get(DATA_LEG);
	}

	public float handWidth() {
		return entityData.get(DATA_HAND);
	}

	/** Grid origin the sitting house was placed at. */
	public BlockPos sitOrigin() {
		return entityData.get(DATA_SIT_ORIGIN);
	}

	public String extraData() {
		return extra;
	}

	public List<BlockPos> home() {
		return List.copyOf(home);
	}

	public List<BuildingWorld.Hanging> hanging() {
		return List.copyOf(hanging);
	}

	public boolean isStray() {
		return !isTame();
	}

	public int now() {
		// Game time is cut to int, and all synced ticks use this clock, so differences between
		// them stay consistent.
		return (int) level().getGameTime();
	}

	public float age(float pt) {
		return now() - entityData.get(DATA_PHASE_TICK) + pt;
	}

	public int age() {
		return now() - entityData.get(DATA_PHASE_TICK);
	}

	// --- Server truth ---------------------------------------------------------------------------

	private BuildingShape shape = BuildingShape.EMPTY;
	/** Block entity update tags and hanging entities as SNBT, sent along with the shape. */
	private String extra = "";
	private net.minecraft.world.phys.shapes.VoxelShape @org.jspecify.annotations.Nullable [] cellShapes;
	private int cellShapesRot = -1;
	/** Previous tick's frame, for carrying riders and shoving living things off the footprint. */
	private @org.jspecify.annotations.Nullable HouseFrame prevFrame;
	/** Actual heading right now; can sit off a right angle. */
	private float bodyYaw;
	private float bodyYawO;
	private boolean clientYawSet;
	/** Tick a rider was last seen. */
	private int lastRiderTick = -1000;
	/** Client-side render data. */
	public @org.jspecify.annotations.Nullable Object clientCache;
	private java.util.List<BuildingWorld.Hanging> hanging = new java.util.ArrayList<>();
	/** World positions of the blocks this house claims as its home. */
	private java.util.List<BlockPos> home = new java.util.ArrayList<>();
	private boolean registered;
	/** First server tick done: record check. */
	private boolean firstTickDone;
	/** Loaded from a save rather than freshly woken. */
	private boolean loadedFromSave;
	/** Ended for good; removal must not put the house down again. */
	private boolean settledForGood;
	// --- Stray behaviour --------------------------------------------------------------------------
	private @org.jspecify.annotations.Nullable BlockPos strayHome;
	private int strayTicks;
	// --- Obedience to sit ---------------------------------------------------------------------------
	/** Where an order to sit has us walking to. */
	private @org.jspecify.annotations.Nullable BlockPos sitTarget;
	private boolean sitRelease;
	private int sitDeadline;
	// --- Settling ---------------------------------------------------------------------------------
	private @org.jspecify.annotations.Nullable BlockPos settleSpot;
	private @org.jspecify.annotations.Nullable Vec3 settleFrom;
	private @org.jspecify.annotations.Nullable Vec3 settleTo;
	/** A sit request held over until we're standing; 2 means release. */
	private int pendingSit;
	// --- Path following ---------------------------------------------------------------------------
	private @org.jspecify.annotations.Nullable Vec3 walkGoal;
	private double walkReach;
	private java.util.List<Vec3> path = java.util.List.of();
	private int pathIndex;
	private int repathAt;
	private int stuckTicks;
	private int turnCooldown;
	private Vec3 walkDir = Vec3.ZERO;
	private @org.jspecify.annotations.Nullable Vec3 lastProgress;
	// --- Biting -------------------------------------------------------------------------------------
	private @org.jspecify.annotations.Nullable LivingEntity biteTarget;
	private int biteStart = Integer.MIN_VALUE >> 1;
	private int nextBiteTick;
	// --- Wagging ----------------------------------------------------------------------------------
	private int nextWagTick;

	private int shapeVersionServer;
	/** Cached blob for {@link #shapeVersionServer}; rebuilt lazily, dropped when version bumps. */
	private byte @org.jspecify.annotations.Nullable [] shapeBlob;

	private final java.util.Map<Integer, BuildingShape.Cell> liftChanges = new java.util.HashMap<>();
	private final java.util.BitSet liftGone = new java.util.BitSet();

	private @org.jspecify.annotations.Nullable BlockPos placeOrigin;
	private BuildingWorld.Mode placeMode = BuildingWorld.Mode.HOME;
	/** What happens when the last cell finds its home. See {@link AfterPlacing}. */
	private AfterPlacing placeThen = AfterPlacing.SIT;
	private final java.util.List<BlockPos> placed = new java.util.ArrayList<>();
	/** Neighbour updates still to send, a few per tick. See {@link BuildingWorld.Notify}. */
	private final java.util.ArrayDeque<BuildingWorld.Notify> notifyQueue = new java.util.ArrayDeque<>();
	/** What a finished placing has to do besides hang the things back. */
	enum AfterPlacing { SIT, RELEASE, COLLAPSE }

	private final HouseHelm helm = new HouseHelm(this);
	private final HouseSuction suction = new HouseSuction(this);
	/** tiny cache so renderers do not rescan shape every frame . */
	private @org.jspecify.annotations.Nullable HelmSpot helmCache;
	private long helmCacheKey = Long.MIN_VALUE;
	private java.util.@org.jspecify.annotations.Nullable List<HousePrison.Slot> slotsCache;
	private @org.jspecify.annotations.Nullable Object slotsCacheShape;
	private long slotsCacheKey = Long.MIN_VALUE;

	/** Box volume above which the house counts as giant. */
	static final double BIG_VOLUME = 4096;

	/** Tag for test houses, which leave no record or claims behind when removed. */
	public static final String TEST_TAG = "fwip_possessed_test";

	// =============================================================================================
	// Shape and lift
	// =============================================================================================

	private void setPhase(Phase p, int length) {
		entityData.set(DATA_PHASE, p.ordinal());
		entityData.set(DATA_PHASE_TICK, now());
		entityData.set(DATA_PHASE_LEN, Math.max(1, length));
		setBoundingBox(makeBoundingBox(position()));
		updateBigness();
	}

	private void setFlag(int f, boolean on) {
		int v = flags();
		entityData.set(DATA_FLAGS, on ? v | f : v & ~f);
	}

	/** Height of the body above its feet for a phase at a given age. */
	public static float liftAt(Phase phase, float age, int len, float leg, float hand) {
		// t is the phase fraction from 0 to 1. For WAKING with len 40 at age 10, t is 0.25, inside
		// the hand stage: hand · outBack(0.667).
		float t = Math.max(0f, age) / Math.max(1, len);
		switch (phase) {
			case WAKING -> {
				// WAKING holds still for the first 15%, raises onto the hands until 30%, then
				// extends from hand to full leg height.
				if (t < 0.15f) {
					return 0f;
				}
				if (t < 0.3f) {
					return hand * Ease.outBack((t - 0.15f) / 0.15f);
				}
				return hand + (leg - hand) * Ease.outBack((t - 0.3f) / 0.7f);
			}
			case STANDING -> {
				return leg;
			}
			case SETTLING -> {
				// SETTLING rises 0.12 above leg height for the first 20%. It drops to 0 by 85% on
				// the same curve settleTick uses for the slide, then gives a 0.04 bump that ends
				// at 0.
				if (t < 0.2f) {
					return leg + 0.12f * Mth.sin(t / 0.2f * Mth.HALF_PI);
				}
				if (t < 0.85f) {
					return (leg + 0.12f) * (1f - Ease.inOutCubic((t - 0.2f) / 0.65f));
				}
				if (t < 1f) {
					return 0.04f * Mth.sin((t - 0.85f) / 0.15f * (float) Math.PI);
				}
				return 0f;
			}
			case COLLAPSING -> {
				// COLLAPSING sags 12% over the first quarter, falls quadratically to 0 by 70%,
				// then bounces up to 0.1 and back to 0.
				if (t < 0.25f) {
					return leg * (1f - 0.12f * (t / 0.25f));
				}
				if (t < 0.7f) {
					float u = (t - 0.25f) / 0.45f;
					return leg * 0.88f * (1f - u * u);
				}
				if (t < 1f) {
					return 0.1f * Mth.sin((t - 0.7f) / 0.3f * (float) Math.PI);
				}
				return 0f;
			}
			default -> {
				return 0f;
			}
		}
	}

	public float lift(float pt) {
		if (shape == null) {
			return 0f;
		}
		float l = liftAt(phase(), age(pt), phaseLength(), legLength(), handWidth());
		// The jump offset applies only while standing and is floored at 0.05. With leg 2, the
		// deepest crouch is -0.64, which leaves 1.36.
		return phase() == Phase.STANDING ? Math.max(0.05f, l + jumpLift(pt)) : l;
	}

	public Vec3 bodyOrigin() {
		return frame().gridOrigin();
	}

	public AABB worldBounds() {
		return frame().worldBounds();
	}

	public boolean hasBlockCollision() {
		return shape != null && !shape.isEmpty() && phase() != Phase.SAT && !isRemoved();
	}

	@Override
	protected AABB makeBoundingBox(Vec3 pos) {
		// Called from the super constructor too, before any field is set.
		if (shape == null || shape.isEmpty() || entityData == null) {
			return new AABB(pos.x - 0.5, pos.y, pos.z - 0.5, pos.x + 0.5, pos.y + 1.0, pos.z + 0.5);
		}
		if (phase() == Phase.SAT) {
			// A sitting house leaves only a 0.1-wide stub of a box, because its blocks are back in
			// the world.
			return new AABB(pos.x - 0.05, pos.y, pos.z - 0.05, pos.x + 0.05, pos.y + 0.1, pos.z + 0.05);
		}
		return boxFor(pos, bodyYaw);
	}

	/** Box around the footprint turned to a heading, including any tilt off the right angle. */
	private AABB boxFor(Vec3 pos, float yaw) {
		// r is the nearest quarter turn and off is what is left over. The box bounds the footprint
		// turned by off. A 4×6 footprint at yaw 30 gives r 0, halfX (0.866·4 + 0.5·6)/2 ≈ 3.23 and
		// halfZ (0.5·4 + 0.866·6)/2 ≈ 3.60.
		int r = Math.floorMod(Math.round(yaw / 90f), 4);
		double off = Math.toRadians(Mth.wrapDegrees(yaw - 90f * r));
		double cos = Math.abs(Math.cos(off));
		double sin = Math.abs(Math.sin(off));
		double halfX = (cos * shape.rsx(r) + sin * shape.rsz(r)) / 2.0;
		double halfZ = (sin * shape.rsx(r) + cos * shape.rsz(r)) / 2.0;
		// The top includes the current lift, so the box grows and shrinks as the body rises and
		// sits.
		return new AABB(pos.x - halfX, pos.y, pos.z - halfZ, pos.x + halfX, pos.y + lift(0f) + shape.sy(),
				pos.z + halfZ);
	}

	private AABB boxFor(Vec3 pos, int r) {
		return boxFor(pos, 90f * r);
	}

	@Override
	protected EntityDimensions getDefaultDimensions(Pose pose) {
		if (shape == null || shape.isEmpty() || entityData == null) {
			return super.getDefaultDimensions(pose);
		}
		int r = rot();
		// The width is the larger side so any right-angle turn fits. The height is legs plus
		// shape, but at least 0.5.
		return EntityDimensions.scalable(Math.max(shape.rsx(r), shape.rsz(r)),
				Math.max(0.5f, legLength() + shape.sy()));
	}

	/**
	 * The position is never adjusted on a size change; the box comes from makeBoundingBox instead.
	 */
	public boolean fudgePositionAfterSizeChange(EntityDimensions previous) {
		return false;
	}

	public double radius() {
		int r = rot();
		// Half the footprint diagonal: 4×6 gives √52 / 2 ≈ 3.61.
		return Math.sqrt(shape.rsx(r) * shape.rsx(r) + shape.rsz(r) * shape.rsz(r)) / 2.0;
	}

	public Vec3 localToWorld(double lx, double ly, double lz) {
		return HouseFrame.localToWorld(shape, getX(), getY() + lift(0f), getZ(), bodyYaw, lx, ly, lz);
	}

	public Vec3 worldToLocal(Vec3 w) {
		return HouseFrame.worldToLocal(shape, getX(), getY() + lift(0f), getZ(), bodyYaw, w);
	}

	public Vec3 mouthWorld() {
		Vector3fc m = mouthPoint();
		return localToWorld(m.x(), m.y(), m.z());
	}

	public Direction mouthFacing() {
		return BuildingShape.turn(mouthSide(), rot());
	}

	public Vec3 mouthDir() {
		Direction m = mouthSide();
		return HouseFrame.localDirToWorld(bodyYaw, m.getStepX(), 0, m.getStepZ());
	}

	public float heading() {
		return Mth.wrapDegrees(mouthSide().toYRot() + bodyYaw);
	}

	/** Per-cell collision shapes at the current rotation, cached until the rotation or shape changes. */
	private VoxelShape[] cellShapes() {
		int r = rot();
		VoxelShape[] cached = cellShapes;
		// The length is checked as well, so a new shape of a different size never reuses stale
		// shapes.
		if (cached != null && cellShapesRot == r && cached.length == shape.size()) {
			return cached;
		}
		VoxelShape[] fresh = new VoxelShape[shape.size()];
		for (int i = 0; i < fresh.length; i++) {
			BlockState state = BuildingShape.worldState(shape.cell(i).state(), r);
			try {
				fresh[i] = state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
			} catch (RuntimeException e) {
				// Blocks that need a real level for their shape count as full cubes.
				fresh[i] = Shapes.block();
			}
		}
		cellShapes = fresh;
		cellShapesRot = r;
		return fresh;
	}

	/** Add the collision shapes of every active cell overlapping {@code box}, with the grid at {@code o}. */
	public void collectShapes(AABB box, Vec3 o, List<VoxelShape> out) {
		BuildingShape s = shape;
		if (s.isEmpty()) {
			return;
		}
		int r = rot();
		// The query box is clipped to grid indices. A box wholly outside the footprint ends up
		// with x0 > x1 and returns early.
		int x0 = Math.max(0, Mth.floor(box.minX - o.x));
		int x1 = Math.min(s.rsx(r) - 1, Mth.floor(box.maxX - o.x));
		int y0 = Math.max(0, Mth.floor(box.minY - o.y));
		int y1 = Math.min(s.sy() - 1, Mth.floor(box.maxY - o.y));
		int z0 = Math.max(0, Mth.floor(box.minZ - o.z));
		int z1 = Math.min(s.rsz(r) - 1, Mth.floor(box.maxZ - o.z));
		if (x0 > x1 || y0 > y1 || z0 > z1) {
			return;
		}
		VoxelShape[] cs = cellShapes();
		boolean partial = phase() == Phase.LIFTING || phase() == Phase.PLACING;
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				for (int z = z0; z <= z1; z++) {
					// Rotated grid column back to the shape's own coordinates.
					int lx;
					int lz;
					// This maps a rotated grid column back to the shape's own x and z, so s.at can
					// look up the cell.
					switch (r) {
						case 1 -> {
							lx = z;
							lz = s.sz() - 1 - x;
						}
						case 2 -> {
							lx = s.sx() - 1 - x;
							lz = s.sz() - 1 - z;
						}
						case 3 -> {
							lx = s.sx() - 1 - z;
							lz = x;
						}
						default -> {
							lx = x;
							lz = z;
						}
					}
					int i = s.at(lx, y, lz);
					// While lifting or placing, only cells currently part of the body collide. The
					// rest are blocks in the world.
					if (i < 0 || (partial && !cellActive(i))) {
						continue;
					}
					VoxelShape v = cs[i];
					if (!v.isEmpty()) {
						out.add(v.move(o.x + x, o.y + y, o.z + z));
					}
				}
			}
		}
	}

	/** Whether a cell top lies just under the feet of {@code e}, within {@code window} below. */
	boolean supports(AABB e, Vec3 o, double window) {
		// The 0.001 inset keeps a column that only touches the entity's side from counting as
		// support.
		AABB feet = new AABB(e.minX + 0.001, e.minY - window, e.minZ + 0.001, e.maxX - 0.001, e.minY + 0.05,
				e.maxZ - 0.001);
		List<VoxelShape> shapes = new ArrayList<>();
		collectShapes(feet, o, shapes);
		for (VoxelShape vs : shapes) {
			for (AABB a : vs.toAabbs()) {
				if (a.maxY <= e.minY + 0.05 && a.maxY >= e.minY - window && a.minX < feet.maxX
						&& a.maxX > feet.minX && a.minZ < feet.maxZ && a.maxZ > feet.minZ) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Smallest push that gets {@code e} out of the body, or null when it isn't inside. Low
	 * overlaps step up; sideways pushes prefer going against the entity's own motion.
	 */
	@Nullable Vec3 pushOut(AABB e, Vec3 o, Vec3 delta) {
		// The query is shrunk a hair so faces that only touch are not counted as inside.
		AABB query = e.deflate(0.0001);
		List<VoxelShape> shapes = new ArrayList<>();
		collectShapes(query, o, shapes);
		if (shapes.isEmpty()) {
			return null;
		}
		double posX = 0;
		double negX = 0;
		double posZ = 0;
		double negZ = 0;
		double up = 0;
		boolean hit = false;
		for (VoxelShape vs : shapes) {
			for (AABB a : vs.toAabbs()) {
				if (!a.intersects(query)) {
					continue;
				}
				hit = true;
				// Each value is how far the entity must move along that direction to clear every
				// overlapping part.
				posX = Math.max(posX, a.maxX - e.minX);
				negX = Math.max(negX, e.maxX - a.minX);
				posZ = Math.max(posZ, a.maxZ - e.minZ);
				negZ = Math.max(negZ, e.maxZ - a.minZ);
				up = Math.max(up, a.maxY - e.minY);
			}
		}
		if (!hit) {
			return null;
		}
		if (up <= 0.6) {
			return new Vec3(0, up + 0.001, 0);
		}
		// A push in the same sign as delta costs half and the opposite sign double. With overlaps
		// posX 0.4 and negX 0.3 and delta.x > 0, +x costs 0.2 and -x costs 0.6, so +x wins.
		double wPosX = delta.x > 0.0001 ? 0.5 : delta.x < -0.0001 ? 2.0 : 1.0;
		double wNegX = delta.x < -0.0001 ? 0.5 : delta.x > 0.0001 ? 2.0 : 1.0;
		double wPosZ = delta.z > 0.0001 ? 0.5 : delta.z < -0.0001 ? 2.0 : 1.0;
		double wNegZ = delta.z < -0.0001 ? 0.5 : delta.z > 0.0001 ? 2.0 : 1.0;
		double best = posX * wPosX;
		Vec3 push = new Vec3(posX + 0.001, 0, 0);
		if (negX * wNegX < best) {
			best = negX * wNegX;
			push = new Vec3(-negX - 0.001, 0, 0);
		}
		if (posZ * wPosZ < best) {
			best = posZ * wPosZ;
			push = new Vec3(0, 0, posZ + 0.001);
		}
		if (negZ * wNegZ < best) {
			best = negZ * wNegZ;
			push = new Vec3(0, 0, -negZ - 0.001);
		}
		// The upward push is compared unweighted against the cheapest sideways one. An overlap of
		// 0.6 or less was already returned as a step-up above.
		if (up < best) {
			push = new Vec3(0, up + 0.001, 0);
		}
		return push;
	}

	// =============================================================================================
	// Sync
	// =============================================================================================

	@Override
	public void tick() {
		// On the client the heading follows the synced yaw by its shortest wrap, so bodyYaw may
		// leave [-180, 180). bodyYawO keeps last tick's value for render interpolation.
		if (level().isClientSide()) {
			float wanted = entityData.get(DATA_YAW);
			if (!clientYawSet) {
				// First tick on this client: start at the synced heading instead of turning to it.
				clientYawSet = true;
				bodyYawO = wanted;
				bodyYaw = wanted;
			} else {
				bodyYawO = bodyYaw;
				bodyYaw += net.minecraft.util.Mth.wrapDegrees(wanted - bodyYaw);
			}
		} else {
			// The server sets bodyYaw directly through setBodyYaw, so only the previous value
			// needs keeping here.
			bodyYawO = bodyYaw;
		}
		super.tick();
		if (shape == null) {
			return;
		}
		if (level() instanceof ServerLevel sl) {
			// Collider registration happens on the first tick, which covers houses that arrive
			// from a save. wake() registers on its own.
			if (!registered) {
				registered = true;
				BuildingColliders.add(this);
				updateBigness();
			}
			if (!firstTickDone) {
				firstTickDone = true;
				firstServerTick(sl);
				// firstServerTick can discard an ended house; nothing after that may run on a
				// removed entity.
				if (isRemoved()) {
					return;
				}
			}
			serverTick(sl);
			if (isRemoved()) {
				return;
			}
		} else {
			if (!registered) {
				registered = true;
				BuildingColliders.add(this);
				updateBigness();
			}
			setBoundingBox(makeBoundingBox(position()));
			PossessedClientHooks.clientTick.accept(this);
		}
		// The vanilla body rotation follows the mouth heading.
		yBodyRotO = yBodyRot;
		yBodyRot = heading();
		HouseFrame after = frame();
		// Carry riders and shove creatures along with the body, except across a large snap turn.
		if (prevFrame != null && hasBlockCollision()
				&& Math.abs(HouseFrame.turn(prevFrame, after)) < 30f) {
			BuildingColliders.carryAndPush(this, prevFrame, after);
		}
		prevFrame = after;
	}

	@Override
	public void onRemoval(RemovalReason reason) {
		super.onRemoval(reason);
		BuildingColliders.remove(this);
		registered = false;
		if (level() instanceof ServerLevel) {
			suction.onHouseRemoved();
		}
		// Test houses leave no claims or record behind.
		if (level() instanceof ServerLevel sl && !settledForGood
				&& reason.shouldDestroy()
				&& entityTags().contains(TEST_TAG)) {
			settledForGood = true;
			BuildingWorld.forgetTaken(sl, home, getUUID());
			BuildingWorld.forgetHome(sl, home, getUUID());
			PossessedRecords.get(sl.getServer()).remove(getUUID());
			return;
		}
		// Removed before it ended: have the records put it down where it is.
		if (level() instanceof ServerLevel sl && !settledForGood
				&& reason.shouldDestroy()) {
			PossessedRecords.placeDownLater(sl, snapshot());
		}
	}

	// =============================================================================================
	// Lifecycle
	// =============================================================================================

	private void firstServerTick(ServerLevel sl) {
		PossessedRecords rec = PossessedRecords.get(sl.getServer());
		if (loadedFromSave) {
			// This house already ended for good.
			if (rec.isTombstoned(getUUID())) {
				settledForGood = true;
				discard();
				return;
			}
			PossessedRecords.Pet r = rec.pet(getUUID());
			if (r == null) {
				// No record yet: rebuild it from this entity.
				rec.put(this);
			} else if (r.releaseOnLoad()) {
				// A release was asked for while this house was unloaded.
				rec.put(this);
				release();
			}
		}
		rec.touch(this);
	}

	private void serverTick(ServerLevel sl) {
		// Refresh the record every tick a house is in the world.
		PossessedRecords.get(sl.getServer()).touch(this);
		if (turnCooldown > 0) {
			turnCooldown--;
		}
		int age = age();

		// Neighbour updates go out a few per tick, never while lifting, and while placing
		// only once every cell is down.
		boolean placingDone = phase() == Phase.PLACING && progress() >= shape.size();
		// Updates held back during LIFTING go out once the body stands. During PLACING they wait
		// until every cell is down, so a neighbour never reacts to a half-placed house.
		if (!notifyQueue.isEmpty() && phase() != Phase.LIFTING
				&& (phase() != Phase.PLACING || placingDone)) {
			BuildingWorld.notify(sl, notifyQueue,
					PossessedBuildingDart.cfg().notifyPerTick());
			if (placingDone) {
				// Placing finishes only once every update has gone out.
				if (notifyQueue.isEmpty()) {
					finishPlacing(sl);
				}
				// With placing done, this tick only sends updates. The switch below is skipped, so
				// no bite, suction or helm step runs while the last updates drain.
				return;
			}
		}

		switch (phase()) {
			case LIFTING -> {
				liftTick(sl);
				return;
			}
			case PLACING -> {
				if (placingDone) {
					if (notifyQueue.isEmpty()) {
						finishPlacing(sl);
					}
				} else {
					placeTick(sl);
				}
				return;
			}
			case WAKING -> {
				wakeSounds(sl, age);
				if (age >= phaseLength()) {
					setPhase(Phase.STANDING, 1);
					setFlag(FLAG_RESTAND, false);
					sound(PossessedSounds.STEP.get(), 1.2f, 0.8f);
					if (isTame()) setWheel(true);
					// A sit ordered while waking is replayed as soon as the body stands.
					if (pendingSit != 0) {
						requestSit(pendingSit == 2);
						pendingSit = 0;
					}
				}
			}
			case STANDING -> {
				if (isStray()) {
					strayTicks++;
					// A straySettle of 0 or less means a stray never sits on its own.
					if (PossessedBuildingDart.cfg().straySettle() > 0
							&& strayTicks >= PossessedBuildingDart.cfg().straySettle()
							&& sitTarget == null) {
						requestSit(true);
					}
				} else if (!wheelOut() && sitTarget == null) {
					setWheel(true);
				}
			}
			case SETTLING -> settleTick(sl, age);
			default -> {
			}
		}
		Player helmsman = helm.helmsman();
		// The helmsman is only kept while standing; any other phase or a dead helmsman ejects
		// them.
		if (helmsman != null && (phase() != Phase.STANDING || !helmsman.isAlive())) {
			helm.ejectHelmsman();
		}
		suction.tick(sl);

		biteTick(sl);
	}

	private void wakeSounds(ServerLevel sl, int age) {
		int len = phaseLength();
		boolean restand = (flags() & FLAG_RESTAND) != 0;
		if (age == 0) {
			sound(restand ? PossessedSounds.STAND.get() : PossessedSounds.WAKE.get(), 1.4f, 1f);
		}
		for (int leg = 0; leg < 4; leg++) {
			// Each leg creaks at its own fraction of the wake. With len 40 that is ticks 12, 17,
			// 22 and 26.
			int at = Math.round(len * (HAND_END + leg * 0.12f));
			if (age == at) {
				// Pitch climbs leg by leg.
				sound(PossessedSounds.CREAK.get(), 0.9f,
						0.8f + leg * 0.08f + FwipRandom.get(sl).nextFloat() * 0.1f);
			}
		}
	}

	private void sound(SoundEvent s, float volume, float pitch) {
		level().playSound(null, getX(), getY() + legLength(), getZ(), s, SoundSource.NEUTRAL, volume, pitch);
	}

	void playSoundAt(SoundEvent s, float volume, float pitch) {
		sound(s, volume, pitch);
	}

	@Override
	protected void customServerAiStep(ServerLevel level) {
		super.customServerAiStep(level);
		if (!awake()) {
			walkDir = Vec3.ZERO;
			return;
		}
		navTick();
	}

	/** Standing, alive and walking on its own rather than being driven. */
	boolean awake() {
		return phase() == Phase.STANDING && isAlive() && !helm.isDriven();
	}

	@Override
	public void travel(Vec3 input) {
		if (phase() != Phase.STANDING || !isAlive()) {
			setDeltaMovement(Vec3.ZERO);
			return;
		}
		if (helm.isDriven()) {
			helm.travel();
			return;
		}
		double speed = getAttributeValue(Attributes.MOVEMENT_SPEED);
		Vec3 motion = getDeltaMovement();
		// On the ground a constant small downward speed keeps the body grounded. In the air, 0.08
		// gravity with 0.98 drag applies. Water caps the fall at 0.12 per tick.
		double vy = onGround() ? -0.0784 : (motion.y - 0.08) * 0.98;
		if (isInWater()) {
			vy = Math.max(vy, -0.12);
		}
		// walkDir is at most unit length, so the horizontal speed never exceeds the movement
		// attribute.
		setDeltaMovement(walkDir.x * speed, vy, walkDir.z * speed);
		move(MoverType.SELF, getDeltaMovement());
	}

	@Override
	protected void pushEntities() {
		// Entity pushing is handled by BuildingColliders.
	}

	// =============================================================================================
	// Walking and turning
	// =============================================================================================

	void walkTo(Vec3 goal, double reach) {
		// A goal moving less than 2 blocks waits for the 40-tick repath instead of searching every
		// call.
		boolean changed = walkGoal == null || walkGoal.distanceToSqr(goal) > 4.0;
		walkGoal = goal;
		walkReach = reach;
		if (changed || tickCount >= repathAt) {
			repath();
		}
	}

	void stopWalking() {
		walkGoal = null;
		path = List.of();
		walkDir = Vec3.ZERO;
	}

	boolean arrived() {
		if (walkGoal == null) {
			return true;
		}
		double dx = walkGoal.x - getX();
		double dz = walkGoal.z - getZ();
		return dx * dx + dz * dz <= walkReach * walkReach;
	}

	private double height() {
		return legLength() + shape.sy();
	}

	private void repath() {
		repathAt = tickCount + 40;
		if (!(level() instanceof ServerLevel sl) || walkGoal == null) {
			return;
		}
		int r = rot();
		int width = shape.rsx(r);
		int depth = shape.rsz(r);
		// The corner is the footprint's minimum block under the current centre; +0.5 rounds to the
		// nearest block.
		BlockPos corner = new BlockPos(Mth.floor(getX() - width / 2.0 + 0.5), Mth.floor(getY()),
				Mth.floor(getZ() - depth / 2.0 + 0.5));
		// Wider footprints get a smaller search.
		int maxNodes = Mth.clamp(20000 / Math.max(1, width * depth), 60, 400);
		FootprintPath.Result res = FootprintPath.find(sl, width, depth, height(), corner, getY(), walkGoal,
				walkReach, maxNodes, PossessedBuildingDart.cfg().wadeDepth());
		path = res.points();
		pathIndex = 0;
	}

	private void navTick() {
		if (walkGoal == null || arrived()) {
			walkDir = Vec3.ZERO;
			return;
		}
		Vec3 target = pathIndex < path.size() ? path.get(pathIndex) : walkGoal;
		double dx = target.x - getX();
		double dz = target.z - getZ();
		double dist = Math.sqrt(dx * dx + dz * dz);
		// The next waypoint is taken within 0.35 blocks of the current one.
		if (pathIndex < path.size() && dist < 0.35) {
			pathIndex++;
			target = pathIndex < path.size() ? path.get(pathIndex) : walkGoal;
			dx = target.x - getX();
			dz = target.z - getZ();
			dist = Math.sqrt(dx * dx + dz * dz);
		}
		if (dist < 0.001) {
			walkDir = Vec3.ZERO;
			return;
		}
		double speed = Math.max(0.001, getAttributeValue(Attributes.MOVEMENT_SPEED));
		// Slow the last step so it lands on the target instead of overshooting.
		double k = Math.min(1.0, dist / speed);
		walkDir = new Vec3(dx / dist * k, 0, dz / dist * k);
		// Once a second: moving less than 0.2 blocks across two such checks counts as stuck and
		// forces a repath.
		if (tickCount % 20 == 0) {
			Vec3 here = position();
			if (lastProgress != null && lastProgress.distanceToSqr(here) < 0.04) {
				stuckTicks += 20;
				if (stuckTicks >= 40) {
					stuckTicks = 0;
					repath();
				}
			} else {
				stuckTicks = 0;
			}
			lastProgress = here;
		}
		if (tickCount >= repathAt) {
			repath();
		}
	}

	/** Turn the mouth toward {@code dir} if it can; true when it already faces that way or just turned. */
	boolean faceToward(Vec3 dir) {
		if (dir.horizontalDistanceSqr() < 1.0e-4) {
			return true;
		}
		Direction want = Direction.getApproximateNearest(dir.x, 0, dir.z);
		if (mouthFacing() == want) {
			return true;
		}
		// Riders block turning, so a turn cannot swing them through walls.
		if (turnCooldown > 0 || hasRiders()) {
			return false;
		}
		// This finds the rotation that brings the mouth side to face want.
		for (int nr = 0; nr < 4; nr++) {
			if (BuildingShape.turn(mouthSide(), nr) == want) {
				return tryTurn(nr);
			}
		}
		return false;
	}

	boolean tryTurn(int nr) {
		int r = rot();
		// The current rotation is accepted only to square up a drifted heading.
		if ((nr == r && !isDrifted()) || phase() != Phase.STANDING || hasRiders()) {
			return false;
		}
		AABB now = getBoundingBox();
		AABB next = boxFor(position(), nr);
		if (!BlockScan.noCollision(level(), this, next.deflate(0.01), PerspectiveGiants.budget())) {
			return false;
		}
		for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, next,
				other -> other != this && !other.isSpectator() && other.isAlive()
						&& !other.isPassengerOfSameVehicle(this))) {
			// Creatures already inside the current box don't block the turn.
			if (!now.intersects(e.getBoundingBox())) {
				return false;
			}
		}
		snapTurn(nr);
		turnCooldown = 30;
		sound(PossessedSounds.CREAK.get(), 0.7f, 1.1f);
		return true;
	}

	void snapTurn(int nr) {
		// The start yaw and tick are recorded before the yaw changes, because renderYaw eases from
		// them. prevFrame is cleared so the large jump is not applied to riders as carry.
		entityData.set(DATA_TURN_FROM, bodyYaw);
		entityData.set(DATA_TURN_TICK, now());
		setBodyYaw(90f * (nr & 3));
		prevFrame = null;
		refreshDimensions();
		setBoundingBox(makeBoundingBox(position()));
	}

	void squareUp() {
		if (isDrifted()) {
			snapTurn(rot());
		}
	}

	void setBodyYaw(float yaw) {
		bodyYaw = Mth.wrapDegrees(yaw);
		entityData.set(DATA_YAW, bodyYaw);
		// The rotation is the nearest quarter: yaw 100 gives round(1.11) = 1.
		int r = Math.floorMod(Math.round(bodyYaw / 90f), 4);
		if (r != rot()) {
			entityData.set(DATA_ROT, r);
			cellShapes = null;
		}
		setBoundingBox(makeBoundingBox(position()));
	}

	// =============================================================================================
	// Riders
	// =============================================================================================

	void noteRider() { lastRiderTick = tickCount; }
	public boolean hasRiders() {
		// A rider counts as present for 10 ticks after it was last noted.
		return tickCount - lastRiderTick < 10;
	}
	public net.minecraft.world.phys.AABB collisionBounds() { return frame().gridBounds(); }

	public HouseHelm helm() { return helm; }
	public HouseSuction suction() { return suction; }

	public int mountTick() { return entityData.get(DATA_MOUNT_TICK); }
	public org.joml.Vector3fc mountFrom() { return entityData.get(DATA_MOUNT_FROM); }
	public int wheelTick() { return entityData.get(DATA_WHEEL_TICK); }
	public float wheelSpin() { return entityData.get(DATA_WHEEL_SPIN); }
	public int helmFlags() { return entityData.get(DATA_HELM_FLAGS); }
	public boolean wheelOut() { return (helmFlags() & HELM_OUT) != 0; }
	public int jumpTick() { return entityData.get(DATA_JUMP_TICK); }
	public int landTick() { return entityData.get(DATA_LAND_TICK); }
	public boolean isSucking() { return entityData.get(DATA_SUCKING); }
	public int suckTick() { return entityData.get(DATA_SUCK_TICK); }
	public int spitTick() { return entityData.get(DATA_SPIT_TICK); }

	/** Helm geometry for helmsman (client-cheap, cached). */
	public @org.jspecify.annotations.Nullable HelmSpot helmSpot() {
		int flags = helmFlags();
		if ((flags & HELM_PLACED) == 0 || shape.isEmpty()) return null;
		BlockPos p = entityData.get(DATA_HELM_POS);
		// The key changes with the stand position, roof flag and mouth side, the inputs of
		// HelmSpot.
		long key = p.asLong() * 31 + (flags & HELM_ROOF) * 7 + mouthSide().get3DDataValue();
		if (helmCache == null || helmCacheKey != key) {
			helmCache = new HelmSpot(p, mouthSide(), (flags & HELM_ROOF) != 0);
			helmCacheKey = key;
		}
		return helmCache;
	}

	public java.util.List<HousePrison.Slot> prisonSlots() {
		HelmSpot h = helmSpot();
		long key = (h == null ? 0 : h.stand.asLong() * 13 + h.facing.ordinal()) * 31 + mouthCell();
		// The shape is compared by identity, so any setShape or load rebuilds the slots.
		if (slotsCache == null || slotsCacheShape != shape || slotsCacheKey != key) {
			slotsCache = h == null ? java.util.List.of() : HousePrison.slots(shape, h, mouthSide(), mouthCell(), new Vec3(mouthPoint()));
			slotsCacheShape = shape;
			slotsCacheKey = key;
		}
		return slotsCache;
	}

	/** A point relative to the helm, in world coordinates; our own position when there is no helm. */
	public Vec3 helmWorld(double ahead, double up, double right) {
		HelmSpot h = helmSpot();
		if (h == null) return position();
		Vec3 l = h.local(ahead, up, right);
		return localToWorld(l.x, l.y, l.z);
	}

	/** Smooth 0→1 for the wheel growing out or shrinking back. */
	public float wheelGrowth(float pt) {
		if ((helmFlags() & HELM_PLACED) == 0) return 0f;
		float age = now() - wheelTick() + pt;
		com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart d = com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart.get();
		int grow = d == null ? 24 : d.helmGrowTicks();
		int shrink = d == null ? 12 : d.helmShrinkTicks();
		// Growth is linear in age over the configured ticks: with grow 24, age 12 gives 0.5.
		if (wheelOut()) return Ease.clamp01(age / Math.max(1, grow));
		return 1f - Ease.clamp01(age / Math.max(1, shrink));
	}

	/** Wheel fully grown while standing. */
	public boolean wheelReady() {
		return wheelOut() && wheelGrowth(0f) >= 1f && phase() == Phase.STANDING;
	}

	/** Flip the wheel's logical out/in state. Client armature/strip lerp purely from flag+tick. */
	void setWheel(boolean out) {
		// The config only stops the wheel from growing; it can always go back in.
		if (out && !com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart.cfg().steeringWheel()) out = false;
		if (!(level() instanceof ServerLevel sl) || helmSpot() == null) return;
		if (out == wheelOut()) return;
		// New animation starts from current visual progress so retract/extend stay continuous.
		float g = wheelGrowth(0f);
		int grow = PossessedBuildingDart.cfg().helmGrowTicks();
		int shrink = PossessedBuildingDart.cfg().helmShrinkTicks();
		// The new animation is backdated so growth continues from where it is. Retracting at g 0.5
		// with shrink 12 gives start = now - 6, and wheelGrowth then reads 1 - 6/12 = 0.5 on the
		// same tick.
		int start = out ? now() - Math.round(g * grow) : now() - Math.round((1f - g) * shrink);
		int flags = helmFlags();
		entityData.set(DATA_HELM_FLAGS, out ? flags | HELM_OUT : flags & ~HELM_OUT);
		entityData.set(DATA_WHEEL_TICK, start);
		if (out) {
			Vec3 at = helmWorld(0.55, 0.4, 0);
			sl.playSound(null, at.x, at.y, at.z, PossessedSounds.WHEEL_GROW.get(),
					SoundSource.NEUTRAL, 1f, 1f);
		} else {
			helm.ejectHelmsman();
		}
	}

	private void placeHelm() {
		HelmSpot h = HelmSpot.place(shape, mouthSide(), mouthCell(), new Vec3(mouthPoint()));
		// Keep only the out bit; placed and roof come from the new spot.
		int flags = helmFlags() & HELM_OUT;
		if (h == null) {
			entityData.set(DATA_HELM_FLAGS, 0);
			return;
		}
		entityData.set(DATA_HELM_POS, h.stand);
		entityData.set(DATA_HELM_FLAGS, flags | HELM_PLACED | (h.onRoof ? HELM_ROOF : 0));
	}

	/** Still in the crouch before a jump. */
	public boolean crouchingToJump() {
		com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart d = com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart.get();
		int crouch = d == null ? 4 : d.helmJumpCrouch();
		int age = now() - jumpTick();
		return age >= 0 && age < crouch;
	}

	/**
	 * Jump hop: crouch (dip down) → extend (legs stroke up) → glide → land squash, as an
	 * offset to the standing lift.
	 */
	public float jumpLift(float pt) {
		com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart d = com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart.get();
		int crouch = d == null ? 4 : d.helmJumpCrouch();
		float leg = legLength();
		float ja = now() - jumpTick() + pt;
		float out = 0f;
		// With leg 2 and crouch 4, the body dips to -0.64 at tick 4 and rises to +0.2 by tick 8.
		// It eases back to 0 by tick 14. A landing adds a squash of up to 0.52 over 10 ticks.
		if (ja >= 0 && ja < crouch) {
			out -= 0.32f * leg * Ease.outCubic(ja / crouch);
		} else if (ja >= crouch && ja < crouch + 4) {
			float u = (ja - crouch) / 4f;
			out += -0.32f * leg + 0.42f * leg * Ease.outBack(u);
		} else if (ja >= crouch + 4 && ja < crouch + 10) {
			float g = (ja - crouch - 4f) / 6f;
			out += 0.10f * leg * (1f - Ease.inOutCubic(g)); // settle down to cruise stance
		}
		float la = now() - landTick() + pt;
		if (la >= 0 && la < 10f) {
			out -= 0.26f * leg * Ease.wobble(la / 10f, 0.75f);
		}
		return out;
	}

	/** Whether the body fits at the given heading; a box inside the current one always fits. */
	boolean turnFits(float yaw) {
		net.minecraft.world.phys.AABB next = boxFor(position(), yaw);
		net.minecraft.world.phys.AABB now = getBoundingBox();
		// A box inside the current one needs no block scan, since the body already occupies that
		// space.
		if (now.contains(next.getMinPosition()) && now.contains(next.getMaxPosition())) {
			return true;
		}
		return BlockScan.noCollision(level(), this, next.deflate(0.02),
				com.milelor.fwip.dart.behavior.absurd.motion.PerspectiveGiants.budget());
	}

	/** Bite ordered while driven. Distinct from the AI bite goal but shares execution. */
	void drivenBite() {
		LivingEntity t = getTarget();
		if (t == null || !t.isAlive() || !MobControl.mayAttack(this)) return;
		if (reachTo(t) <= PossessedBuildingDart.cfg().biteReach() && inFront(t) && canBiteNow()) {
			startBite(t);
		}
	}

	void setSucking(boolean on) {
		if (on == isSucking()) return;
		entityData.set(DATA_SUCKING, on);
		entityData.set(DATA_SUCK_TICK, now());
	}

	/** Add the wheel's solid parts, in grid space, that overlap {@code gridBox}. */
	void collectHelmShapes(AABB gridBox, HouseFrame f, List<VoxelShape> out) {
		if (!helmSolid()) {
			return;
		}
		HelmSpot h = helmSpot();
		if (h == null) {
			return;
		}
		for (AABB part : h.localSolids()) {
			AABB g = localBoxToGrid(part, f);
			if (g.intersects(gridBox)) {
				out.add(Shapes.create(g));
			}
		}
	}

	boolean helmSupports(AABB gridBox, HouseFrame f, double window) {
		if (!helmSolid()) {
			return false;
		}
		HelmSpot h = helmSpot();
		if (h == null) {
			return false;
		}
		for (AABB part : h.localSolids()) {
			AABB g = localBoxToGrid(part, f);
			if (g.maxY <= gridBox.minY + 0.05 && g.maxY >= gridBox.minY - window && g.minX < gridBox.maxX
					&& g.maxX > gridBox.minX && g.minZ < gridBox.maxZ && g.maxZ > gridBox.minZ) {
				return true;
			}
		}
		return false;
	}

	/** The wheel only collides once it is mostly grown and the body is up. */
	private boolean helmSolid() {
		Phase p = phase();
		// Below 40% growth the wheel has no collision.
		return (p == Phase.STANDING || p == Phase.SETTLING) && wheelGrowth(0f) > 0.4f;
	}

	private AABB localBoxToGrid(AABB local, HouseFrame f) {
		Vec3 o = f.gridOrigin();
		int r = f.rot;
		// Both corners are rotated and then min/max is taken, because a quarter turn can swap
		// which corner is smaller.
		double ax = gridDx(local.minX, local.minZ, r);
		double az = gridDz(local.minX, local.minZ, r);
		double bx = gridDx(local.maxX, local.maxZ, r);
		double bz = gridDz(local.maxX, local.maxZ, r);
		return new AABB(o.x + Math.min(ax, bx), o.y + local.minY, o.z + Math.min(az, bz),
				o.x + Math.max(ax, bx), o.y + local.maxY, o.z + Math.max(az, bz));
	}

	/** Rotated grid x of a local point. */
	private double gridDx(double lx, double lz, int r) {
		return switch (r & 3) {
			case 1 -> shape.sz() - lz;
			case 2 -> shape.sx() - lx;
			case 3 -> lz;
			default -> lx;
		};
	}

	/** Rotated grid z of a local point. */
	private double gridDz(double lx, double lz, int r) {
		return switch (r & 3) {
			case 1 -> lx;
			case 2 -> shape.sz() - lz;
			case 3 -> shape.sx() - lx;
			default -> lz;
		};
	}

	/** Whether the player's look hits the grown wheel before any block of the body. */
	public boolean looksAtWheel(Player player) {
		HelmSpot h = helmSpot();
		if (h == null || wheelGrowth(0f) < 0.99f) {
			return false;
		}
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getViewVector(1f);
		double range = player.entityInteractionRange() + 0.5;
		Vec3 localEye = worldToLocal(eye);
		Vec3 localEnd = worldToLocal(eye.add(look.scale(range)));
		Optional<Vec3> hit = h.localClickBox().clip(localEye, localEnd);
		// An eye already inside the click box counts as a hit at distance 0.
		if (hit.isEmpty() && !h.localClickBox().contains(localEye)) {
			return false;
		}
		double at = hit.map(v -> v.distanceTo(localEye)).orElse(0.0);
		double[] cell = raycastHit(eye, look, range);
		// The wheel wins when no body cell is hit, or when the cell hit lies no nearer than the
		// wheel less 0.05.
		return cell[0] < 0 || cell[1] >= at - 0.05;
	}

	@Override
	public @Nullable LivingEntity getControllingPassenger() {
		// No passenger ever steers through vanilla controls; driving goes through the helm.
		return null;
	}

	protected boolean canAddPassenger(Entity passenger) {
		return true;
	}

	public boolean hasExactlyOnePlayerPassenger() {
		return false;
	}

	@Override
	protected void addPassenger(Entity passenger) {
		super.addPassenger(passenger);
		// Every passenger other than a player is a prisoner.
		if (!level().isClientSide() && !(passenger instanceof Player)) {
			suction.onBoard(passenger);
		}
	}

	@Override
	protected void removePassenger(Entity passenger) {
		super.removePassenger(passenger);
		if (level().isClientSide()) {
			return;
		}
		if (passenger instanceof Player p) {
			helm.onDismount(p);
		} else {
			suction.onUnboard(passenger);
		}
	}

	@Override
	public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
		Vec3 exit = suction.exitOf(passenger);
		return exit != null ? exit : passenger.position();
	}

	@Override
	protected void positionRider(Entity passenger, net.minecraft.world.entity.Entity.MoveFunction move) {
		if (!hasPassenger(passenger)) return;
		Vec3 at = riderPosition(passenger, 0f);
		move.accept(passenger, at.x, at.y, at.z);
		if (passenger instanceof Player p) {
			p.setYBodyRot(heading());
			PossessedClientHooks.helmRiderTick.accept(this, p);
		} else if (passenger instanceof LivingEntity l) {
			float face = prisonerFacing(l);
			l.setYRot(face);
			l.setYBodyRot(face);
			// The head sway is keyed by entity id, so prisoners look around out of step with each
			// other.
			l.setYHeadRot(face + net.minecraft.util.Mth.sin((now() + l.getId() * 13) * 0.21f) * 25f);
		}
	}

	/** Rider position: the helmsman stands at the helm, everyone else in the prison. */
	public Vec3 riderPosition(Entity passenger, float pt) {
		if (passenger instanceof Player) return helmsmanPosition(pt);
		return prisonerPosition(passenger, pt);
	}

	/** Helmsman's ride position: glued to the helm stand, eased in from where they mounted. */
	public Vec3 helmsmanPosition(float pt) {
		HelmSpot h = helmSpot();
		if (h == null) return position();
		Vec3 to = h.localFeet();
		com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart d = com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart.get();
		int ticks = d == null ? 10 : d.helmMountTicks();
		float t = Ease.inOutCubic((now() - mountTick() + pt) / Math.max(1, ticks));
		org.joml.Vector3fc from = mountFrom();
		double lx = net.minecraft.util.Mth.lerp(t, from.x(), to.x);
		double ly = net.minecraft.util.Mth.lerp(t, from.y(), to.y);
		double lz = net.minecraft.util.Mth.lerp(t, from.z(), to.z);
		// The sine adds a 0.12 arc that peaks halfway through the mount.
		ly += Math.sin(Math.PI * t) * 0.12; // hop up onto the seat
		return localToWorld(lx, ly, lz);
	}

	/** Prisoner ride position: reeled in from the door to its slot, pushed back out when spat. */
	public Vec3 prisonerPosition(Entity e, float pt) {
		final int slot = prisonerSlot(e);
		java.util.List<HousePrison.Slot> slots = prisonSlots();
		org.joml.Vector3fc mp = mouthPoint();
		Direction ms = mouthSide();
		// Just inside the mouth wall.
		Vec3 door = new Vec3(mp.x() - ms.getStepX() * 0.6, Math.max(0, mp.y() - 0.9),
				mp.z() - ms.getStepZ() * 0.6);
		if (slot >= 0 && slot < slots.size()) {
			HousePrison.Slot s = slots.get(slot);
			com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart d = com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart.get();
			int reel = d == null ? 12 : d.chainReelTicks();
			float age = now() - prisonerChainedAt(e) + pt;
			float t = Ease.inOutCubic(age / Math.max(1, reel));
			Vec3 slotAt = s.feet();
			// Captive life: tiny sway + struggle hints (deterministic, no RNG per render).
			if (!s.onRoof()) {
				// k offsets the sway per entity. It is derived from the id and never random, so
				// every render agrees.
				float k = (e.getId() % 17) * 0.37f;
				float tt = now() + pt;
				double sway = net.minecraft.util.Mth.sin(tt * 0.13f + k) * 0.05;
				double sway2 = net.minecraft.util.Mth.cos(tt * 0.11f + k * 1.7f) * 0.05;
				// The yank plays while struggleT < 1, about 8 ticks of every 70.
				float struggleT = ((tt + k * 40f) % 70f) / 8f; // short yank every ~70 t
				double struggle = struggleT < 1f ? net.minecraft.util.Mth.sin(struggleT * (float) Math.PI * 3f)
						* 0.12 * (1f - struggleT) : 0;
				double bob = Math.abs(net.minecraft.util.Mth.sin(tt * 0.27f + k)) * 0.04;
				slotAt = slotAt.add(sway + struggle, bob, sway2 - struggle * 0.5);
			}
			Vec3 l = door.lerp(slotAt, t);
			// Being spat out: pulled back to the door over a few ticks.
			int spit = prisonerSpitAt(e);
			// A spit tick of 0 means the prisoner is not being spat.
			if (spit != 0) {
				float u = Ease.inQuad((now() - spit + pt) / 3f);
				l = l.lerp(door, u);
			}
			return localToWorld(l.x, l.y, l.z);
		}
		// No slot: wait at the door.
		return localToWorld(door.x, door.y, door.z);
	}

	/** Prisoners face the middle of the house. */
	private float prisonerFacing(LivingEntity l) {
		Vec3 c = localToWorld(shape.sx() / 2.0, 0, shape.sz() / 2.0);
		double dx = c.x - l.getX();
		double dz = c.z - l.getZ();
		if (dx * dx + dz * dz < 1.0e-4) return heading();
		// atan2 in degrees minus 90 turns a direction into a yaw.
		return (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
	}

	/** Prison slot of a passenger; the client reads it from synced visuals. */
	public int prisonerSlot(Entity e) {
		if (!level().isClientSide()) return suction.slotOf(e);
		// The client value is stored one higher, so 0 (none) reads as slot -1.
		return com.milelor.fwip.dart.behavior.absurd.possessed.PossessedClientHooks.visual.applyAsInt(e, "fwip:house_slot") - 1;
	}

	public int prisonerChainedAt(Entity e) {
		if (!level().isClientSide()) return e instanceof LivingEntity l
				? com.milelor.fwip.core.DartDataManager.visual(l, "fwip:house_at") : 0;
		return com.milelor.fwip.dart.behavior.absurd.possessed.PossessedClientHooks.visual.applyAsInt(e, "fwip:house_at");
	}

	public int prisonerSpitAt(Entity e) {
		if (!level().isClientSide()) return e instanceof LivingEntity l
				? com.milelor.fwip.core.DartDataManager.visual(l, "fwip:house_spit") : 0;
		return com.milelor.fwip.dart.behavior.absurd.possessed.PossessedClientHooks.visual.applyAsInt(e, "fwip:house_spit");
	}

	/** Living passengers (mobs/animals)—i.e. everything the mouth has eaten. */
	public java.util.List<LivingEntity> prisoners() {
		java.util.List<LivingEntity> out = new java.util.ArrayList<>();
		for (Entity e : getPassengers()) {
			if (e instanceof LivingEntity l && !(e instanceof Player)) {
				out.add(l);
			}
		}
		return out;
	}

	/** Drop the helmsman, spit out prisoners and put the wheel away before going down. */
	void prepareToSettle() {
		helm.ejectHelmsman();
		if (!level().isClientSide()) {
			suction.spitAllNow();
		}
		setWheel(false);
		helm.stop();
	}

	// =============================================================================================
	// Waking, lifting and placing
	// =============================================================================================

	/** Take the scanned blocks as a body and stand up; large buildings are lifted over several ticks. */
	void wake(ServerLevel level, BuildingScan.Result scan, @Nullable Player owner, Vec3 near, BlockPos hit) {
		PossessedBuildingDart cfg = PossessedBuildingDart.cfg();
		// Anything over one tick's move budget is lifted over several ticks in LIFTING.
		boolean big = scan.blocks().size() > cfg.movePerTick();
		List<BuildingShape.Cell> world;
		if (big) {
			// Only record the states now; liftTick takes the blocks.
			world = new ArrayList<>(scan.blocks().size());
			for (BlockPos p : scan.blocks()) {
				// For big buildings only dry states are recorded here; the blocks stay in the
				// world until liftTick takes them.
				world.add(new BuildingShape.Cell(p.immutable(), BuildingWorld.dry(level.getBlockState(p)),
						Optional.empty()));
			}
		} else {
			// lift() returns cells whose local() holds the world position. min and the
			// subtractions below turn them into shape coordinates.
			world = BuildingWorld.lift(level, scan.blocks(), getUUID());
		}
		BlockPos min = BuildingShape.minCorner(world);
		BuildingShape s = BuildingShape.of(world);
		List<BlockPos> lifted = new ArrayList<>();
		for (BuildingShape.Cell c : world) {
			lifted.add(c.local());
		}
		// Hanging entities of a big building are taken only once every block is up, in finishLift.
		hanging = big ? new ArrayList<>()
				: new ArrayList<>(BuildingWorld.takeDown(level, lifted, p -> p.subtract(min), 0));
		home = lifted;
		BlockPos door = scan.door() >= 0 ? scan.blocks().get(scan.door()) : null;
		setShape(s, door == null ? null : door.subtract(min), near.subtract(Vec3.atLowerCornerOf(min)));
		if (owner != null) {
			setTame(true, false);
			setOwner(owner);
		} else {
			strayHome = hit.immutable();
		}
		setBodyYaw(0f);
		entityData.set(DATA_HAND, cfg.handWidth());
		// Feet go to the footprint centre at the lowest base cell, so the body starts exactly over
		// the blocks it replaced.
		snapTo(min.getX() + s.sx() / 2.0, min.getY() + s.minBaseY(), min.getZ() + s.sz() / 2.0, 0f, 0f);
		if (big) {
			entityData.set(DATA_PROGRESS, 0);
			setPhase(Phase.LIFTING, 1);
		} else {
			setPhase(Phase.WAKING, cfg.wakeTicks());
		}
		setHealth(getMaxHealth());
		// The entity joins the world before the collider and record see it, and registered is set
		// so tick() does not add it again.
		level.addFreshEntity(this);
		registered = true;
		BuildingColliders.add(this);
		updateBigness();
		prevFrame = frame();
		PossessedRecords.get(level.getServer()).put(this);
	}

	/** Take the next batch of blocks out of the world, noting any that changed or vanished. */
	private void liftTick(ServerLevel sl) {
		int n = shape.size();
		int from = progress();
		int to = Math.min(n, from + PossessedBuildingDart.cfg().movePerTick());
		int r = rot();
		for (int i = from; i < to; i++) {
			BlockPos at = home.get(i);
			BuildingWorld.Lifted lifted = BuildingWorld.liftOne(sl, at, getUUID());
			if (lifted == null) {
				liftGone.set(i);
				continue;
			}
			BuildingShape.Cell was = shape.cell(i);
			// (4 - r) & 3 is the inverse quarter turn, which brings a world-facing state back to
			// the shape's own orientation: r 1 uses 3, r 0 uses 0.
			BlockState local = BuildingShape.worldState(lifted.cell().state(), (4 - r) & 3);
			// Only cells that changed since the scan or that carry block entity data are recorded.
			// The rest keep the state captured at wake.
			if (!local.equals(was.state()) || lifted.cell().blockEntity().isPresent()) {
				liftChanges.put(i, new BuildingShape.Cell(was.local(), local, lifted.cell().blockEntity()));
			}
			// Neighbour updates for lifted blocks are queued, not sent. serverTick holds them back
			// until the phase leaves LIFTING.
			notifyQueue.add(new BuildingWorld.Notify(at, lifted.original()));
		}
		entityData.set(DATA_PROGRESS, to);
		if (tickCount % 10 == 0) {
			sound(PossessedSounds.CREAK.get(), 0.9f, 0.75f + FwipRandom.get(sl).nextFloat() * 0.2f);
		}
		if (to >= n) {
			finishLift(sl);
		}
	}

	/** All blocks taken: rebuild the shape from what actually came up, then wake. */
	private void finishLift(ServerLevel sl) {
		int r = rot();
		if (!liftChanges.isEmpty() || !liftGone.isEmpty()) {
			List<BuildingShape.Cell> kept = new ArrayList<>(shape.size());
			List<BlockPos> keptHome = new ArrayList<>(shape.size());
			for (int i = 0; i < shape.size(); i++) {
				if (!liftGone.get(i)) {
					kept.add(liftChanges.getOrDefault(i, shape.cell(i)));
					keptHome.add(home.get(i));
				}
			}
			liftChanges.clear();
			liftGone.clear();
			// If no cell came up, there is nothing to be, and the house ends.
			if (kept.isEmpty()) {
				endForGood(sl);
				return;
			}
			BuildingShape old = shape;
			BlockPos shift = BuildingShape.minCorner(kept);
			// The old door cell is re-expressed relative to the new minimum corner, so chooseMouth
			// can find it after cells have dropped out.
			BlockPos oldDoor = mouthCell() >= 0 && mouthCell() < old.size()
					? old.cell(mouthCell()).local().subtract(shift)
					: null;
			Vector3fc mp = mouthPoint();
			BuildingShape s = BuildingShape.of(kept);
			home = keptHome;
			setShape(s, oldDoor, new Vec3(mp.x() - shift.getX(), mp.y() - shift.getY(), mp.z() - shift.getZ()));
			BlockPos gridMin = minOf(keptHome);
			// Dropped cells can move the minimum corner, so the feet are re-centred over what
			// actually came up.
			setPos(gridMin.getX() + s.rsx(r) / 2.0, gridMin.getY() + s.minBaseY(), gridMin.getZ() + s.rsz(r) / 2.0);
		}
		BlockPos gridMin = minOf(home);
		BuildingShape s = shape;
		// takeDown maps each world position back to a shape-local cell through the current
		// rotation r.
		hanging = new ArrayList<>(BuildingWorld.takeDown(sl, home,
				p -> BuildingWorld.unrotatedAny(s, p.subtract(gridMin), r), r));
		syncExtra();
		setPhase(Phase.WAKING, PossessedBuildingDart.cfg().wakeTicks());
		// The body jumps to its new frame, so last tick's frame must not be used to carry riders.
		prevFrame = null;
	}

	private static BlockPos minOf(List<BlockPos> ps) {
		int x = Integer.MAX_VALUE;
		int y = Integer.MAX_VALUE;
		int z = Integer.MAX_VALUE;
		for (BlockPos p : ps) {
			x = Math.min(x, p.getX());
			y = Math.min(y, p.getY());
			z = Math.min(z, p.getZ());
		}
		return ps.isEmpty() ? BlockPos.ZERO : new BlockPos(x, y, z);
	}

	/** Start putting the blocks down at {@code origin}; small shapes go down in one go. */
	private void beginPlacing(ServerLevel sl, BlockPos origin, BuildingWorld.Mode mode, AfterPlacing then) {
		int r = rot();
		// Creatures standing where cells will go are lifted onto them first.
		pushOutOfCells(sl, origin, r);
		placeOrigin = origin;
		placeMode = mode;
		placeThen = then;
		placed.clear();
		// Small shapes drop the taken claim and place in one call, then finish at once.
		if (shape.size() <= PossessedBuildingDart.cfg().movePerTick()) {
			BuildingWorld.forgetTaken(sl, home, getUUID());
			List<BlockPos> done = BuildingWorld.place(sl, shape, origin, r, getUUID(), ownerForProtection(), mode);
			BuildingWorld.hangBack(sl, hanging, shape, origin, r);
			hanging = new ArrayList<>();
			// Only HOME placement keeps the blocks as this house's home. PERMANENT leaves them
			// unclaimed.
			home = mode == BuildingWorld.Mode.HOME ? new ArrayList<>(done) : new ArrayList<>();
			syncExtra();
			afterPlaced(sl, then, origin);
			return;
		}
		entityData.set(DATA_PROGRESS, 0);
		setPhase(Phase.PLACING, 1);
	}

	private void placeTick(ServerLevel sl) {
		BlockPos at = placeOrigin != null ? placeOrigin : gridOriginNow();
		int n = shape.size();
		int from = progress();
		int to = Math.min(n, from + PossessedBuildingDart.cfg().movePerTick());
		for (int i = from; i < to; i++) {
			// home may be shorter than the shape, so the claim is dropped only where an entry
			// exists.
			if (i < home.size()) {
				BuildingWorld.forgetTakenAt(sl, home.get(i), getUUID());
			}
			BlockPos p = BuildingWorld.placeOne(sl, shape, i, at, rot(), getUUID(), ownerForProtection(),
					placeMode);
			if (p != null) {
				placed.add(p);
				// A null removed state marks an arrival, which the save splits into the placed
				// list.
				notifyQueue.add(new BuildingWorld.Notify(p, null));
			}
		}
		entityData.set(DATA_PROGRESS, to);
		if (to >= n && notifyQueue.isEmpty()) {
			finishPlacing(sl);
		}
	}

	/** Everything is placed and every update sent—time to hang the things back. */
	private void finishPlacing(ServerLevel sl) {
		BlockPos at = placeOrigin != null ? placeOrigin : gridOriginNow();
		BuildingWorld.hangBack(sl, hanging, shape, at, rot());
		hanging = new java.util.ArrayList<>();
		home = placeMode == BuildingWorld.Mode.HOME ? new java.util.ArrayList<>(placed) : new java.util.ArrayList<>();
		placed.clear();
		placeOrigin = null;
		syncExtra();
		afterPlaced(sl, placeThen, at);
	}

	/** What is left after the blocks are down, by intent. */
	private void afterPlaced(ServerLevel sl, AfterPlacing then, BlockPos at) {
		switch (then) {
			case SIT -> {
				sound(PossessedSounds.SIT.get(), 1.3f, 0.9f);
				dustAt(sl, at, 24);
				// Remember where it sits, so it can stand back up from there.
				entityData.set(DATA_SIT_ORIGIN, at);
				setOrderedToSit(true);
				setPhase(Phase.SAT, 1);
				PossessedRecords.get(sl.getServer()).setSitting(this, true);
			}
			case RELEASE -> {
				if (!home.isEmpty()) {
					BuildingWorld.forgetHome(sl, home, getUUID());
				}
				home = new java.util.ArrayList<>();
				sound(PossessedSounds.SIT.get(), 1.3f, 0.9f);
				dustAt(sl, at, 24);
				endForGood(sl);
			}
			case COLLAPSE -> {
				dustAt(sl, at, 40);
				sound(PossessedSounds.SIT.get(), 1.5f, 0.7f);
				endForGood(sl);
			}
		}
	}

	/** Released mid-lift: put every taken block back where it came from and end. */
	private void abortLift(ServerLevel sl) {
		notifyQueue.clear();
		BuildingWorld.forgetHome(sl, home, getUUID());
		int n = BuildingWorld.restoreTaken(sl, getUUID());
		com.milelor.fwip.Fwip.LOGGER.debug("[possessed] released while waking: {} blocks put back", n);
		endForGood(sl);
	}

	/** Install a new shape and everything derived from it. */
	private void setShape(BuildingShape s, @org.jspecify.annotations.Nullable BlockPos doorLocal,
	                      Vec3 nearLocal) {
		com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart cfg = PossessedBuildingDart.cfg();
		shape = s;
		cellShapes = null;
		// Leg length comes from the larger footprint side.
		entityData.set(DATA_LEG, cfg.legLength(Math.max(s.sx(), s.sz())));
		// Health scales with block count, capped by config, at least 1.
		net.minecraft.world.entity.ai.attributes.AttributeInstance mh = getAttribute(
				Attributes.MAX_HEALTH);
		if (mh != null) {
			// Health is per block within 1 and the config cap: 0.5 per block with 120 blocks gives
			// 60.
			mh.setBaseValue(Math.min(
					cfg.maxHealth(),
					Math.max(1.0, cfg.healthPerBlock() * s.size())));
		}
		// Current health is clamped to a maximum that may just have shrunk.
		if (getHealth() > getMaxHealth()) {
			setHealth(getMaxHealth());
		}
		net.minecraft.world.entity.ai.attributes.AttributeInstance sp = getAttribute(
				Attributes.MOVEMENT_SPEED);
		if (sp != null) {
			sp.setBaseValue(cfg.speed());
		}
		net.minecraft.world.entity.ai.attributes.AttributeInstance st = getAttribute(
				Attributes.STEP_HEIGHT);
		if (st != null) {
			st.setBaseValue(cfg.stepUp());
		}
		chooseMouth(doorLocal, nearLocal);
		placeHelm(); // the helm follows the mouth
		syncExtra();
		refreshDimensions();
		setBoundingBox(makeBoundingBox(position()));
	}

	/**
	 * The mouth faces out its doorway. A shape with no door uses the side nearest to
	 * {@code nearLocal} instead.
	 */
	private void chooseMouth(@org.jspecify.annotations.Nullable BlockPos doorLocal,
	                         Vec3 nearLocal) {
		BuildingShape s = shape;
		int door = doorLocal == null ? -1 : s.at(doorLocal);
		// Only the lower half of a door counts. Otherwise the nearest lower-half door to the old
		// door position is used.
		if (door >= 0 && !BuildingShape.isDoorLower(s.cell(door).state())) {
			door = -1;
		}
		if (door < 0 && doorLocal != null) {
			double best = Double.MAX_VALUE;
			for (int i = 0; i < s.size(); i++) {
				if (BuildingShape.isDoorLower(s.cell(i).state())) {
					double d = s.cell(i).local().distSqr(doorLocal);
					if (d < best) {
						best = d;
						door = i;
					}
				}
			}
		}
		Direction side;
		Vec3 point;
		if (door >= 0) {
			BlockPos p = s.cell(door).local();
			// Nearest wall decides the face, not which corner the doorway is in.
			int[] dist = {p.getZ(), s.sz() - 1 - p.getZ(), p.getX(), s.sx() - 1 - p.getX()};
			Direction[] dirs = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
			int k = 0;
			for (int i = 1; i < 4; i++) {
				if (dist[i] < dist[k]) {
					k = i;
				}
			}
			side = dirs[k];
			point = faceCentre(p, side, s);
		} else {
			double cx = s.sx() / 2.0;
			double cz = s.sz() / 2.0;
			side = Direction.getApproximateNearest(nearLocal.x - cx, 0, nearLocal.z - cz);
			// A zero horizontal offset could come back vertical, so the fallback is north.
			if (side.getAxis().isVertical()) {
				side = Direction.NORTH;
			}
			// Put the mouth point on the chosen wall.
			double y = s.minBaseY() + BIG_Y;
			point = switch (side) {
				// The mouth point is kept 0.5 in from each end of the wall.
				case NORTH -> new Vec3(Mth.clamp(nearLocal.x, 0.5, s.sx() - 0.5), y, 0);
				case SOUTH -> new Vec3(Mth.clamp(nearLocal.x, 0.5, s.sx() - 0.5), y, s.sz());
				case WEST -> new Vec3(0, y, Mth.clamp(nearLocal.z, 0.5, s.sz() - 0.5));
				default -> new Vec3(s.sx(), y, Mth.clamp(nearLocal.z, 0.5, s.sz() - 0.5));
			};
		}
		entityData.set(DATA_MOUTH, door);
		entityData.set(DATA_MOUTH_SIDE, side.get3DDataValue());
		entityData.set(DATA_MOUTH_POINT, new Vector3f((float) point.x, (float) point.y,
				(float) point.z));
	}

	private static Vec3 faceCentre(BlockPos p, Direction side, BuildingShape s) {
		double y = p.getY() + BIG_Y;
		return switch (side) {
			case NORTH -> new Vec3(p.getX() + 0.5, y, 0);
			case SOUTH -> new Vec3(p.getX() + 0.5, y, s.sz());
			case WEST -> new Vec3(0, y, p.getZ() + 0.5);
			default -> new Vec3(s.sx(), y, p.getZ() + 0.5);
		};
	}

	/** Height of the mouth point above the floor of its cell. */
	private static final double BIG_Y = 0.9;

	/** Rebuild the block-entity fragment for syncing. Cheap enough at house scale. */
	private void syncExtra() {
		syncExtra(true);
	}

	/** @param send whether tracking clients get the new blob right away */
	private void syncExtra(boolean send) {
		if (!(level() instanceof ServerLevel sl)) {
			return;
		}
		net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
		net.minecraft.nbt.ListTag bes = new net.minecraft.nbt.ListTag();
		for (int i = 0; i < shape.size(); i++) {
			BuildingShape.Cell c = shape.cell(i);
			if (c.blockEntity().isEmpty()) {
				continue;
			}
			try {
				net.minecraft.world.level.block.entity.BlockEntity be =
						net.minecraft.world.level.block.entity.BlockEntity.loadStatic(
								BlockPos.ZERO, c.state(), c.blockEntity().get(),
								sl.registryAccess());
				if (be == null) {
					continue;
				}
				net.minecraft.nbt.CompoundTag e = new net.minecraft.nbt.CompoundTag();
				// "i" is the cell index and "t" the update tag; blockEntityTagOf reads the same
				// keys.
				e.putInt("i", i);
				e.put("t", be.getUpdateTag(sl.registryAccess()));
				bes.add(e);
			} catch (RuntimeException ex) {
				// Unsupported here—the block still renders, just without contents.
			}
		}
		root.put("be", bes);
		net.minecraft.nbt.ListTag hang = new net.minecraft.nbt.ListTag();
		for (BuildingWorld.Hanging h : hanging) {
			BuildingWorld.Hanging.CODEC.encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, h)
					.result().ifPresent(hang::add);
		}
		root.put("hang", hang);
		// The extra data travels as SNBT text, read back by parseExtra.
		extra = root.toString();
		resync(send);
	}


	private void resync(boolean send) {
		// Every rebuild bumps the version. Clients hold a blob until DATA_SHAPE_VERSION matches
		// it.
		shapeVersionServer++;
		shapeBlob = null; // stale for the new version
		entityData.set(DATA_SHAPE_VERSION, shapeVersionServer);
		if (send && level() instanceof ServerLevel) {
			PossessedPayloads.sendTracking(this, shapeVersionServer, blob());
		}
	}

	/** Blob for the current {@link #shapeVersionServer}; lazy build + cache . safe inside place loops. */
	private byte[] blob() {
		byte[] b = shapeBlob;
		if (b == null) {
			b = BuildingSync.pack(shape, extra);
			shapeBlob = b;
		}
		return b;
	}

	/** Resend current shape to one player. No-op if nothing built yet. */
	void sendShapeTo(net.minecraft.server.level.ServerPlayer player) {
		// Version 0 means no shape was ever built on this side.
		if (shapeVersionServer == 0) return;
		PossessedPayloads.send(player, getId(), shapeVersionServer, blob());
	}

	// =============================================================================================
	// Settling
	// =============================================================================================

	/**
	 * Order to sit, or with {@code release} to sit for good. Phases that can't be interrupted
	 * hold or adjust the request instead of dropping it.
	 */
	public void requestSit(boolean release) {
		if (!(level() instanceof ServerLevel sl)) {
			return;
		}
		switch (phase()) {
			case WAKING, LIFTING -> {
				// 2 means release and is never downgraded; a plain sit only sets 1 if nothing is
				// pending.
				pendingSit = release ? 2 : Math.max(1, pendingSit);
				return;
			}
			// The spot is already chosen; only the release can still be added.
			case SETTLING -> {
				if (release) {
					setFlag(FLAG_RELEASE, true);
				}
				return;
			}
			case SAT, COLLAPSING -> {
				return;
			}
			case PLACING -> {
				// A release during placing turns a sit into a release; a collapse stays a
				// collapse.
				if (release && placeThen == AfterPlacing.SIT) {
					placeThen = AfterPlacing.RELEASE;
				}
				return;
			}
			default -> {
			}
		}
		com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart cfg = PossessedBuildingDart.cfg();
		prepareToSettle();
		// The body squares up before reading the grid origin, so the spot search uses an exact
		// rotation.
		squareUp();
		BlockPos here = gridOriginNow();
		BlockPos spot = SitSpots.find(sl, shape, rot(), here, cfg.sitSearch(), getUUID(), this,
				cfg.sitSearchBudget());
		if (spot == null) {
			spot = SitSpots.inPlace(sl, shape, rot(), here, getUUID());
		}
		sitTarget = spot;
		sitRelease = release;
		// Past this tick SeekSeatGoal settles where it stands.
		sitDeadline = tickCount + cfg.sitWalk();
		setOrderedToSit(true);
		setTarget(null);
		stopWalking();
	}

	/** Grid origin under the body's current position. */
	BlockPos gridOriginNow() {
		int r = rot();
		return new BlockPos(
				(int) Math.round(getX() - shape.rsx(r) / 2.0),
				Mth.floor(getY() + 0.5) - shape.minBaseY(),
				(int) Math.round(getZ() - shape.rsz(r) / 2.0));
	}

	/** Feet position for a given grid origin. */
	private Vec3 feetFor(BlockPos origin) {
		int r = rot();
		return new Vec3(
				origin.getX() + shape.rsx(r) / 2.0,
				origin.getY() + shape.minBaseY(),
				origin.getZ() + shape.rsz(r) / 2.0);
	}

	/** Enter the settling phase: slide the feet onto the spot while the body lowers. */
	private void startSettling(BlockPos spot, boolean release) {
		sitTarget = null;
		settleSpot = spot;
		settleFrom = position();
		settleTo = feetFor(spot);
		setFlag(FLAG_RELEASE, release);
		stopWalking();
		setPhase(Phase.SETTLING, PossessedBuildingDart.cfg().settleTicks());
		sound(PossessedSounds.CREAK.get(), 0.9f, 0.7f);
	}

	private void settleTick(ServerLevel sl, int age) {
		if (settleSpot == null || settleFrom == null || settleTo == null) {
			// No spot recorded: settle where it stands.
			settleSpot = SitSpots.inPlace(sl, shape, rot(), gridOriginNow(), getUUID());
			settleFrom = position();
			settleTo = feetFor(settleSpot);
		}
		int len = phaseLength();
		float t = age / (float) len;
		// Slide along with the drop in liftAt's SETTLING curve.
		float u = Ease.inOutCubic((t - 0.2f) / 0.65f);
		setPos(settleFrom.lerp(settleTo, u));
		if (age == Math.round(len * 0.3f) || age == Math.round(len * 0.5f)) {
			sound(PossessedSounds.CREAK.get(), 0.7f, 0.65f);
		}
		if (age >= len) {
			finishSettling(sl);
		}
	}

	/** Landed: put the blocks down at the spot, to sit or to be released. */
	private void finishSettling(ServerLevel sl) {
		BlockPos spot = settleSpot != null ? settleSpot : gridOriginNow();
		boolean release = (flags() & FLAG_RELEASE) != 0;
		setPos(feetFor(spot));
		settleSpot = null;
		settleTo = null;
		settleFrom = null;
		// A release is placed as permanent blocks and ends the house; a sit keeps the home claim.
		beginPlacing(sl, spot, release ? BuildingWorld.Mode.PERMANENT : BuildingWorld.Mode.HOME,
				release ? AfterPlacing.RELEASE : AfterPlacing.SIT);
	}

	/** Lift every living thing standing inside a cell of the footprint onto the top of that column. */
	private void pushOutOfCells(ServerLevel sl, BlockPos origin, int r) {
		net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(origin.getX(),
				origin.getY(), origin.getZ(), origin.getX() + shape.rsx(r), origin.getY() + shape.sy(),
				origin.getZ() + shape.rsz(r));
		for (Entity e : sl.getEntities(this, box,
				e1 -> e1 instanceof LivingEntity && !e1.isSpectator())) {
			net.minecraft.world.phys.AABB eb = e.getBoundingBox();
			int top = Integer.MIN_VALUE;
			for (int x = Mth.floor(eb.minX); x <= Mth.floor(eb.maxX); x++) {
				for (int y = Mth.floor(eb.minY); y <= Mth.floor(eb.maxY); y++) {
					for (int z = Mth.floor(eb.minZ); z <= Mth.floor(eb.maxZ); z++) {
						BlockPos rp = new BlockPos(x - origin.getX(), y - origin.getY(),
								z - origin.getZ());
						if (rp.getX() < 0 || rp.getZ() < 0 || rp.getX() >= shape.rsx(r)
								|| rp.getZ() >= shape.rsz(r)) {
							continue;
						}
						BlockPos lp = shape.unrotated(rp, r);
						if (shape.at(lp) < 0) {
							continue;
						}
						if (eb.intersects(new net.minecraft.world.phys.AABB(x, y, z, x + 1, y + 1, z + 1)
								.deflate(0.02))) {
							// The entity goes to the top of the first column it overlaps, one
							// above its highest cell.
							top = origin.getY() + shape.topY(lp.getX(), lp.getZ()) + 1;
							break;
						}
					}
					if (top != Integer.MIN_VALUE) {
						break;
					}
				}
				if (top != Integer.MIN_VALUE) {
					break;
				}
			}
			if (top != Integer.MIN_VALUE) {
				e.teleportTo(e.getX(), top, e.getZ());
			}
		}
	}

	/** Kicked up dust as the feet set down. */
	private void dustAt(ServerLevel sl, BlockPos origin, int count) {
		int r = rot();
		net.minecraft.util.RandomSource rnd = FwipRandom.get(sl);
		for (int i = 0; i < count; i++) {
			double x = origin.getX() + rnd.nextDouble() * shape.rsx(r);
			double z = origin.getZ() + rnd.nextDouble() * shape.rsz(r);
			// Dust uses the block just under the base, so it matches the ground.
			BlockPos below = BlockPos.containing(x, origin.getY() + shape.minBaseY() - 0.5, z);
			net.minecraft.world.level.block.state.BlockState g = sl.getBlockState(below);
			if (g.isAir()) {
				continue;
			}
			sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, g),
					x,
					origin.getY() + shape.minBaseY() + 0.1,
					z,
					2,
					0.1,
					0.05,
					0.1,
					0.05);
		}
	}

	// =============================================================================================
	// Standing up
	// =============================================================================================

	public enum StandResult {STOOD, SOMEONE_INSIDE, NOT_SITTING}

	/**
	 * Stand a sitting house back up from the spot it sits on, taking along any blocks since
	 * built onto it. Refused while someone is inside.
	 */
	public StandResult standUp(@org.jspecify.annotations.Nullable Player commander) {
		if (!(level() instanceof ServerLevel sl) || phase() != Phase.SAT) {
			return StandResult.NOT_SITTING;
		}
		if (someoneInside(sl)) {
			net.minecraft.network.chat.Component msg = net.minecraft.network.chat.Component.translatable(
					"fwip.possessed_building.someone_inside");
			if (commander instanceof net.minecraft.server.level.ServerPlayer sp) {
				sp.sendOverlayMessage(msg);
			} else if (getOwner() instanceof net.minecraft.server.level.ServerPlayer op) {
				op.sendOverlayMessage(msg);
			}
			sound(PossessedSounds.SAD_CREAK.get(), 1f, 0.9f);
			return StandResult.SOMEONE_INSIDE;
		}
		com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart cfg = PossessedBuildingDart.cfg();
		BlockPos origin = sitOrigin();
		int r = rot();
		BuildingShape old = shape;
		java.util.List<BlockPos> positions = new java.util.ArrayList<>(home);

		// Blocks added onto the house since it sat come along too.
		java.util.List<BlockPos> added = BuildingScan.extend(sl, home, collisionBoundsAt(origin, r).inflate(1),
				ownerForProtection());
		positions.addAll(added);
		if (positions.size() > cfg.movePerTick()) {
			// Too many blocks for one tick: lift in steps.
			return standUpBig(sl, positions, origin, r, old);
		}
		// Small lifts take the blocks now. Positions given back hold world coordinates in local().
		java.util.List<BuildingShape.Cell> world = BuildingWorld.lift(sl, positions, getUUID());
		if (world.isEmpty()) {
			endForGood(sl); // cleared out already
			return StandResult.STOOD;
		}
		// The same cells in the shape's own unrotated coordinates.
		java.util.List<BuildingShape.Cell> local = new java.util.ArrayList<>();
		java.util.List<BlockPos> lifted = new java.util.ArrayList<>();
		for (BuildingShape.Cell c : world) {
			lifted.add(c.local());
			// World positions map back to shape coordinates through the sitting rotation r.
			BlockPos lp = BuildingWorld.unrotatedAny(old, c.local().subtract(origin), r);
			local.add(new BuildingShape.Cell(lp, BuildingShape.worldState(c.state(), (4 - r) & 3),
					c.blockEntity()));
		}
		// The shape is shifted so its minimum corner is zero again; door and mouth are shifted by
		// the same amount.
		BlockPos shift = BuildingShape.minCorner(local);
		java.util.List<BuildingWorld.Hanging> taken = BuildingWorld.takeDown(sl, lifted,
				p -> BuildingWorld.unrotatedAny(old, p.subtract(origin), r).subtract(shift), r);
		hanging = new java.util.ArrayList<>(taken);
		BlockPos oldDoor = mouthCell() >= 0 && mouthCell() < old.size()
				? old.cell(mouthCell()).local().subtract(shift)
				: null;
		org.joml.Vector3fc mp = mouthPoint();
		Vec3 nearLocal = new Vec3(mp.x() - shift.getX(), mp.y() - shift.getY(), mp.z() - shift.getZ());
		BuildingShape s = BuildingShape.of(local);
		home = lifted;
		BlockPos gridMin = BuildingShape.minCorner(world);
		setShape(s, oldDoor, nearLocal);
		// The body keeps the rotation it sat with.
		setBodyYaw(90f * r);
		setPos(gridMin.getX() + s.rsx(r) / 2.0, gridMin.getY() + s.minBaseY(),
				gridMin.getZ() + s.rsz(r) / 2.0);
		setOrderedToSit(false);
		// FLAG_RESTAND makes the wake play the stand sound instead of the wake sound.
		setFlag(FLAG_RESTAND, true);
		setPhase(Phase.WAKING, cfg.wakeTicks());
		prevFrame = null;
		PossessedRecords.get(sl.getServer()).setSitting(this, false);
		return StandResult.STOOD;
	}

	/** Stand up in steps: record the shape now and take the blocks in the LIFTING phase. */
	private StandResult standUpBig(ServerLevel sl, java.util.List<BlockPos> positions,
	                               BlockPos origin, int r, BuildingShape old) {
		java.util.List<BuildingShape.Cell> local = new java.util.ArrayList<>(positions.size());
		java.util.List<BlockPos> keep = new java.util.ArrayList<>(positions.size());
		for (BlockPos p : positions) {
			var st = sl.getBlockState(p);
			// Air or liquid means the block is gone; liftOne here only drops the claim.
			if (st.isAir() || st.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock) {
				// Nothing solid left here: just drop the claim.
				BuildingWorld.liftOne(sl, p, getUUID());
				continue;
			}
			keep.add(p);
			BlockPos lp = BuildingWorld.unrotatedAny(old, p.subtract(origin), r);
			local.add(new BuildingShape.Cell(lp,
					BuildingShape.worldState(BuildingWorld.dry(st), (4 - r) & 3), java.util.Optional.empty()));
		}
		if (local.isEmpty()) {
			endForGood(sl);
			return StandResult.STOOD;
		}
		BlockPos shift = BuildingShape.minCorner(local);
		BlockPos oldDoor = mouthCell() >= 0 && mouthCell() < old.size()
				? old.cell(mouthCell()).local().subtract(shift)
				: null;
		org.joml.Vector3fc mp = mouthPoint();
		Vec3 nearLocal = new Vec3(mp.x() - shift.getX(), mp.y() - shift.getY(), mp.z() - shift.getZ());
		BuildingShape s = BuildingShape.of(local);
		home = keep;
		hanging = new java.util.ArrayList<>();
		setShape(s, oldDoor, nearLocal);
		setBodyYaw(90f * r);
		BlockPos gridMin = minOf(keep);
		setPos(gridMin.getX() + s.rsx(r) / 2.0, gridMin.getY() + s.minBaseY(),
				gridMin.getZ() + s.rsz(r) / 2.0);
		setOrderedToSit(false);
		setFlag(FLAG_RESTAND, true);
		entityData.set(DATA_PROGRESS, 0);
		setPhase(Phase.LIFTING, 1);
		prevFrame = null;
		PossessedRecords.get(sl.getServer()).setSitting(this, false);
		return StandResult.STOOD;
	}

	/** The footprint's rotated bounds at a given origin. */
	private net.minecraft.world.phys.AABB collisionBoundsAt(BlockPos origin, int r) {
		return new net.minecraft.world.phys.AABB(
				origin.getX(), origin.getY(), origin.getZ(),
				origin.getX() + shape.rsx(r), origin.getY() + shape.sy(), origin.getZ() + shape.rsz(r));
	}

	/** Whether any living thing stands inside the sitting house. */
	public boolean someoneInside(ServerLevel sl) {
		BlockPos origin = sitOrigin();
		int r = rot();
		net.minecraft.world.phys.AABB box = collisionBoundsAt(origin, r);
		for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, box,
				e1 -> e1 != this && e1.isAlive() && !e1.isSpectator())) {
			// Only the column under the entity's feet is tested, at y 0.
			BlockPos rp = new BlockPos(Mth.floor(e.getX()) - origin.getX(), 0,
					Mth.floor(e.getZ()) - origin.getZ());
			if (rp.getX() < 0 || rp.getZ() < 0 || rp.getX() >= shape.rsx(r)
					|| rp.getZ() >= shape.rsz(r)) {
				continue;
			}
			// they have to stand somewhere inside the silhouette to count.
			BlockPos lp = shape.unrotated(rp, r);
			int top = shape.topY(lp.getX(), lp.getZ());
			if (top < 0) {
				continue;
			}
			double y = e.getY() - origin.getY();
			// The entity counts when its feet are between half a block under the base and the
			// column top.
			if (y >= shape.minBaseY() - 0.5 && y < top) {
				return true;
			}
		}
		return false;
	}

	// =============================================================================================
	// Release
	// =============================================================================================

	/**
	 * Let the house go: disown it, and depending on the phase end it where it sits, abort a
	 * lift, or sit down for good.
	 */
	public void release() {
		if (!(level() instanceof ServerLevel sl)) {
			return;
		}
		// The owner is dropped from the record before any branch, including a lift that is still
		// running.
		PossessedRecords.get(sl.getServer()).disown(getUUID());
		switch (phase()) {
			case SAT -> {
				// Already down: leave the blocks as ordinary blocks.
				BuildingWorld.forgetHome(sl, home, getUUID());
				home = new java.util.ArrayList<>();
				sl.sendParticles(PossessedParticles.SPARK.get(), getX(), getY() + 1, getZ(),
						16, radius() * 0.4, 0.8, radius() * 0.4, 0.02);
				sound(PossessedSounds.HAPPY.get(), 1f, 0.7f);
				endForGood(sl);
			}
			// A collapsing house already ends on its own.
			case COLLAPSING -> {
			}
			case LIFTING -> abortLift(sl);
			default -> requestSit(true);
		}
	}

	/** Called when the owner dies. */
	public void ownerDied() {
		sound(PossessedSounds.SAD_CREAK.get(), 1f, 0.7f);
		release();
	}

	/** Drop the record and discard; removal will not put the house down again. */
	private void endForGood(ServerLevel sl) {
		PossessedRecords.get(sl.getServer()).remove(getUUID());
		settledForGood = true;
		discard();
	}

	/** Owner as a server player, for protection checks; null otherwise. */
	@org.jspecify.annotations.Nullable ServerPlayer ownerForProtection() {
		return getOwner() instanceof ServerPlayer sp ? sp : null;
	}

	// =============================================================================================
	// Biting
	// =============================================================================================

	/** Start the bite; the damage lands a few ticks in, not on contact. */
	void startBite(LivingEntity target) {
		biteTarget = target;
		biteStart = now();
		// The cooldown runs from the start of the bite, not from the snap.
		nextBiteTick = now() + PossessedBuildingDart.cfg().biteCooldown();
		entityData.set(DATA_BITE_TICK, now());
		if (mouthCell() >= 0) {
			sound(SoundEvents.WOODEN_DOOR_OPEN, 0.9f, 0.8f);
		}
	}

	boolean canBiteNow() {
		return now() >= nextBiteTick && biteTarget == null && PossessedBuildingDart.cfg().bites();
	}

	private void biteTick(ServerLevel sl) {
		if (biteTarget == null) {
			return;
		}
		int age = now() - biteStart;
		// Damage lands SNAP_TICK ticks after the start.
		if (age < SNAP_TICK) {
			return;
		}
		LivingEntity t = biteTarget;
		// The target is cleared first, so each bite tries once even when it misses.
		biteTarget = null;
		Vec3 m = mouthWorld();
		sound(PossessedSounds.BITE.get(), 1.2f, 0.9f + FwipRandom.get(sl).nextFloat() * 0.2f);
		// The target gets 0.5 extra reach at the snap, so a small step back during the bite does
		// not dodge it.
		if (!t.isAlive() || reachTo(t) > PossessedBuildingDart.cfg().biteReach() + 0.5 || !MobControl.mayAttack(this)) {
			return;
		}
		DamageSource src = damageSources().mobAttack(this);
		float dmg = PossessedBuildingDart.cfg().biteDamage();
		if (t.hurtServer(sl, src, dmg)) {
			t.knockback(PossessedBuildingDart.cfg().biteKnockback(), m.x - t.getX(), m.z - t.getZ(), src, dmg);
			setLastHurtMob(t);
		}
		// Splinters of the door.
		if (mouthCell() >= 0) {
			BlockState door = shape.cell(mouthCell()).state();
			Vec3 c = t.getBoundingBox().getCenter();
			sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, door), c.x, c.y, c.z, 8, 0.2,
					0.2, 0.2, 0.1);
		}
	}

	/** Distance from the mouth to the target's box, horizontally (it chomps at you, not your feet). */
	double reachTo(LivingEntity t) {
		Vec3 m = mouthWorld();
		net.minecraft.world.phys.AABB b = t.getBoundingBox();
		// Anything above the mouth by more than a block, or below the feet by more than half, is
		// out of reach.
		if (b.minY > m.y + 1 || b.maxY < getY() - 0.5) {
			return Double.MAX_VALUE; // on another floor
		}
		// The distance is to the nearest point of the box. A box 1 block east and 2 north of the
		// mouth gives √5 ≈ 2.24.
		double dx = Math.max(0, Math.max(b.minX - m.x, m.x - b.maxX));
		double dz = Math.max(0, Math.max(b.minZ - m.z, m.z - b.maxZ));
		return Math.sqrt(dx * dx + dz * dz);
	}

	/** Is the target roughly in front of the mouth (within ~70°)? */
	boolean inFront(LivingEntity t) {
		Vec3 m = mouthWorld();
		Vec3 to = t.getBoundingBox().getCenter().subtract(m).multiply(1, 0, 1);
		// Within half a block horizontally, anything counts as in front.
		if (to.lengthSqr() < 0.25) {
			return true;
		}
		Vec3 f = mouthDir();
		// A cosine of 0.3 is about 72.5° either side of the mouth.
		return (to.x * f.x + to.z * f.z) / to.length() > 0.3;
	}

	// =============================================================================================
	// Targeting
	// =============================================================================================

	public boolean wantsToAttack(LivingEntity target, LivingEntity owner) {
		if (target instanceof Creeper || target instanceof Ghast || target instanceof ArmorStand) {
			return false;
		}
		if (target instanceof PossessedBuildingEntity other) {
			// Another house is a target only when its owner differs; the owners are compared by
			// reference.
			return other.getOwner() != owner;
		}
		// PvP rules apply.
		if (target instanceof Player pt && owner instanceof Player po && !po.canHarmPlayer(pt)) {
			return false;
		}
		if (target instanceof AbstractHorse horse && horse.isTamed()) {
			return false;
		}
		return !(target instanceof TamableAnimal animal && animal.isTame() && animal.getOwner()
				== owner);
	}

	// =============================================================================================
	// Interaction
	// =============================================================================================

	/**
	 * Empty main hand: the owner sneaks to release, uses the door to sit, anywhere else to pet.
	 * A stray is adopted through its door. Looking at the grown wheel mounts it.
	 */
	@Override
	public InteractionResult mobInteract(Player player, InteractionHand hand) {
		if (phase() != Phase.STANDING && phase() != Phase.WAKING) {
			return InteractionResult.PASS;
		}
		// The wheel is checked before the empty-hand test, so it mounts with anything held.
		if (hand == InteractionHand.MAIN_HAND && !player.isSecondaryUseActive() && player.getVehicle() != this
				&& looksAtWheel(player)) {
			if (player instanceof ServerPlayer sp) {
				helm.mount(sp);
			}
			return InteractionResult.SUCCESS;
		}
		ItemStack stack = player.getItemInHand(hand);
		if (hand != InteractionHand.MAIN_HAND || !stack.isEmpty()) {
			return InteractionResult.PASS;
		}
		boolean server = !level().isClientSide();
		if (isTame() && isOwnedBy(player)) {
			if (player.isSecondaryUseActive()) {
				if (server) {
					release();
				}
				return InteractionResult.SUCCESS;
			}
			if (looksAtDoor(player)) {
				if (server) {
					requestSit(false);
				}
				return InteractionResult.SUCCESS;
			}
			if (server) {
				petted();
			}
			return InteractionResult.SUCCESS;
		}
		if (isStray() && looksAtDoor(player)) {
			// One pet per player.
			if (server && level() instanceof ServerLevel sl
					&& !PossessedRecords.get(sl.getServer()).ownerHasPet(player.getUUID())) {
				setTame(true, false);
				setOwner(player);
				strayHome = null;
				strayTicks = 0;
				PossessedRecords.get(sl.getServer()).put(this);
				if (player instanceof ServerPlayer sp) {
					sp.sendOverlayMessage(Component.translatable("fwip.possessed_building.adopted"));
				}
				petted();
			}
			return InteractionResult.SUCCESS;
		}
		return InteractionResult.PASS;
	}

	void petted() {
		wag(true);
	}

	/** Wiggle a random roof cell. */
	void wag(boolean happy) {
		List<Integer> roof = shape.waggable();
		if (roof.isEmpty() || !(level() instanceof ServerLevel sl)) {
			return;
		}
		int cell = roof.get(FwipRandom.get(sl).nextInt(roof.size()));
		entityData.set(DATA_WAG_CELL, cell);
		entityData.set(DATA_WAG_TICK, now());
		BlockPos local = shape.cell(cell).local();
		Vec3 at = localToWorld(local.getX() + 0.5, local.getY() + 0.5, local.getZ() + 0.5);
		level().playSound(null, at.x, at.y, at.z, PossessedSounds.WAG.get(), SoundSource.NEUTRAL, 0.8f, 1f);
		if (happy) {
			sound(PossessedSounds.HAPPY.get(), 0.9f, 1.1f);
		}
	}

	/** Whether the player looks at the door, or near the mouth of a doorless house. */
	public boolean looksAtDoor(Player player) {
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getViewVector(1f);
		// Reach grows by the radius, because the door can sit far from the entity's position.
		double range = player.entityInteractionRange() + radius();
		int hit = raycast(eye, look, range);
		if (hit < 0) {
			return mouthCell() < 0 && gapLookedAt(eye, look, range);
		}
		int door = mouthCell();
		if (door >= 0) {
			// Either half of a door counts.
			return hit == door || hit == shape.doorPartner(door);
		}
		BlockPos p = shape.cell(hit).local();
		Vector3fc m = mouthPoint();
		double dx = p.getX() + 0.5 - m.x();
		double dy = p.getY() + 0.5 - m.y();
		double dz = p.getZ() + 0.5 - m.z();
		// A doorless house counts a hit within 1.6 blocks of the mouth point.
		return dx * dx + dy * dy + dz * dz <= 1.6 * 1.6;
	}

	/** Whether the look ray passes within a block of the mouth. */
	private boolean gapLookedAt(Vec3 eye, Vec3 look, double range) {
		Vec3 m = mouthWorld();
		// The ray is sampled every 0.1 blocks for a point within one block of the mouth.
		for (double d = 0; d <= range; d += 0.1) {
			if (eye.add(look.scale(d)).distanceToSqr(m) < 1.0) {
				return true;
			}
		}
		return false;
	}

	/** Index of the first cell the ray hits, or -1. */
	public int raycast(Vec3 from, Vec3 dir, double range) {
		return (int) raycastHit(from, dir, range)[0];
	}

	/** First cell the ray hits and the distance to it, as {cell, distance}; {-1, range} on a miss. */
	public double[] raycastHit(Vec3 worldFrom, Vec3 worldDir, double range) {
		HouseFrame f = frame();
		Vec3 from = f.toGrid(worldFrom);
		Vec3 dir = f.dirToGrid(worldDir);
		Vec3 o = f.gridOrigin();
		int r = rot();
		VoxelShape[] cs = cellShapes();
		// The ray marches in 0.05 steps in grid space, so thin parts narrower than that can be
		// stepped over.
		for (double d = 0; d <= range; d += 0.05) {
			Vec3 p = from.add(dir.scale(d));
			double gx = p.x - o.x;
			double gy = p.y - o.y;
			double gz = p.z - o.z;
			int x = Mth.floor(gx);
			int y = Mth.floor(gy);
			int z = Mth.floor(gz);
			if (x < 0 || y < 0 || z < 0 || x >= shape.rsx(r) || y >= shape.sy() || z >= shape.rsz(r)) {
				continue;
			}
			int i = shape.at(shape.unrotated(new BlockPos(x, y, z), r));
			if (i < 0) {
				continue;
			}
			VoxelShape v = cs[i];
			// Cells without collision still count as a hit anywhere in the cell.
			if (v.isEmpty()) {
				return new double[] {i, d};
			}
			for (AABB a : v.toAabbs()) {
				if (a.contains(gx - x, gy - y, gz - z)) {
					return new double[] {i, d};
				}
			}
		}
		return new double[] {-1, range};
	}

	// =============================================================================================
	// Damage and death
	// =============================================================================================

	/** While its blocks are in the world (sitting, lifting, placing), ordinary damage doesn't reach it. */
	@Override
	public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
		// While its blocks are in the world, only damage that bypasses invulnerability gets
		// through.
		boolean house = phase() == Phase.SAT || phase() == Phase.LIFTING
				|| phase() == Phase.PLACING;
		if (house && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			return true;
		}
		return super.isInvulnerableTo(level, source);
	}

	@Override
	public void die(DamageSource source) {
		super.die(source);
		// A collapse already under way is not started again.
		if (!(level() instanceof ServerLevel) || phase() == Phase.COLLAPSING) {
			return;
		}
		startCollapse();
	}

	private void startCollapse() {
		stopWalking();
		biteTarget = null;
		// Dying mid-lift puts the blocks back instead of collapsing.
		if (phase() == Phase.LIFTING && level() instanceof ServerLevel sl) {
			abortLift(sl);
			return;
		}
		if (phase() == Phase.PLACING) {
			// Already coming down: finish placing, but as permanent blocks with no claim.
			placeThen = AfterPlacing.COLLAPSE;
			if (placeMode == BuildingWorld.Mode.HOME && level() instanceof ServerLevel sl) {
				BuildingWorld.forgetHome(sl, placed, getUUID());
				placeMode = BuildingWorld.Mode.PERMANENT;
			}
			return;
		}
		if (phase() == Phase.SAT) {
			// Already down: drop the claim; tickDeath ends it.
			if (level() instanceof ServerLevel sl) {
				BuildingWorld.forgetHome(sl, home, getUUID());
				home = new java.util.ArrayList<>();
			}
			return;
		}
		prepareToSettle();
		squareUp();
		setPhase(Phase.COLLAPSING, PossessedBuildingDart.cfg().collapseTicks());
		sound(PossessedSounds.GROAN.get(), 1.5f, 0.8f);
	}

	@Override
	protected void tickDeath() {
		// tickDeath never discards on a timer; the house leaves through placing or endForGood.
		deathTime++;
		if (!(level() instanceof ServerLevel sl) || isRemoved()) {
			return;
		}
		if (phase() == Phase.SAT) {
			endForGood(sl);
			return;
		}
		// Placing finishes on its own.
		if (phase() == Phase.PLACING) {
			return;
		}
		// Deaths that skipped die() start the collapse here.
		if (phase() != Phase.COLLAPSING) {
			startCollapse();
		}
		if (isRemoved() || phase() != Phase.COLLAPSING) {
			return;
		}
		// At the end of the collapse the blocks go down in place as permanent blocks.
		if (age() >= phaseLength()) {
			BlockPos spot = SitSpots.inPlace(sl, shape, rot(), gridOriginNow(), getUUID());
			beginPlacing(sl, spot, BuildingWorld.Mode.PERMANENT, AfterPlacing.COLLAPSE);
		}
	}


	protected int getBaseExperienceReward(ServerLevel level) {
		return 0;
	}

	@Override
	protected @Nullable SoundEvent getHurtSound(DamageSource source) {
		return PossessedSounds.HURT.get();
	}

	@Override
	protected @Nullable SoundEvent getDeathSound() {
		return null;
	}

	@Override
	protected @Nullable SoundEvent getAmbientSound() {
		return phase() == Phase.STANDING && getTarget() == null ? PossessedSounds.HAPPY.get() : null;
	}

	@Override
	public int getAmbientSoundInterval() {
		return 240;
	}

	@Override
	protected void playStepSound(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
		// No step sounds.
	}

	// =============================================================================================
	// Following the owner
	// =============================================================================================

	public boolean shouldTryTeleportToOwner() {
		LivingEntity owner = getOwner();
		double d = PossessedBuildingDart.cfg().teleportAfter();
		// The teleport distance is compared squared, to avoid a square root.
		return owner != null && distanceToSqr(owner) > d * d;
	}

	/** Try random spots in a ring around the owner until the body fits somewhere. */
	public void tryToTeleportToOwner() {
		LivingEntity owner = getOwner();
		if (owner == null || !(level() instanceof ServerLevel sl) || owner.level() != level()) {
			return;
		}
		int r = rot();
		// The ring sits 2 blocks beyond the body's radius, so the body lands clear of the owner.
		double gap = radius() + 2.0;
		net.minecraft.util.RandomSource rnd = FwipRandom.get(sl);
		for (int attempt = 0; attempt < 16; attempt++) {
			double a = rnd.nextDouble() * Math.PI * 2;
			double x = owner.getX() + Math.cos(a) * gap;
			double z = owner.getZ() + Math.sin(a) * gap;
			// Heights from 2 above to 3 below the owner's block are tried, highest first.
			for (int dy = 2; dy >= -3; dy--) {
				double y = Mth.floor(owner.getY()) + dy;
				if (landingFits(sl, new Vec3(x, y, z), r)) {
					snapTo(x, y, z, getYRot(), getXRot());
					stopWalking();
					prevFrame = null;
					return;
				}
			}
		}
	}

	/** Clear of blocks, with solid dry ground under at least three of five probes. */
	private boolean landingFits(ServerLevel sl, Vec3 feet, int r) {
		net.minecraft.world.phys.AABB box = boxFor(feet, bodyYaw);
		if (!BlockScan.noCollision(sl, this, box.deflate(0.01),
				com.milelor.fwip.dart.behavior.absurd.motion.PerspectiveGiants.budget())) {
			return false;
		}
		double[][] probes = {
				{box.minX + 0.3, box.minZ + 0.3}, {box.maxX - 0.3, box.minZ + 0.3},
				{box.minX + 0.3, box.maxZ - 0.3}, {box.maxX - 0.3, box.maxZ - 0.3},
				{feet.x, feet.z}};
		int ground = 0;
		for (double[] p : probes) {
			BlockPos below = BlockPos.containing(p[0], feet.y - 0.5, p[1]);
			net.minecraft.world.level.block.state.BlockState st = sl.getBlockState(below);
			if (!st.getCollisionShape(sl, below).isEmpty() && st.getFluidState().isEmpty()) {
				ground++;
			}
		}
		// Three of the five probes must find dry ground with collision.
		return ground >= 3;
	}

	// --- Being a pet ------------------------------------------------------------------------------------

	@Override
	public boolean isFood(ItemStack stack) {
		return false;
	}

	@Override
	public @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
		return null;
	}

	@Override
	public boolean canBeLeashed() {
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean isPushedByFluid() {
		return false;
	}

	@Override
	public boolean canBreatheUnderwater() {
		return true;
	}

	@Override
	public boolean removeWhenFarAway(double distSqr) {
		return false;
	}

	@Override
	public boolean canUsePortal(boolean ignorePassenger) {
		return false;
	}

	// --- Invisible while asleep ---------------------------------------------------------------------

	@Override
	public boolean isPickable() {
		return phase() != Phase.SAT && !isRemoved();
	}

	@Override
	public boolean canBeHitByProjectile() {
		return phase() != Phase.SAT && isAlive();
	}

	@Override
	public void setAge(int age) {
		// Age is forced to 0, so the house is always adult.
		super.setAge(0); // always adult
	}

	@Override
	public boolean shouldShowName() {
		return phase() != Phase.SAT && super.shouldShowName();
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
		// A sitting house refuses damage before any vanilla handling runs.
		if (phase() == Phase.SAT && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			return false;
		}
		return super.hurtServer(level, source, damage);
	}

	// =============================================================================================
	// Save format
	// =============================================================================================

	private record LiftChange(int i, BuildingShape.Cell cell) {
		static final Codec<LiftChange> CODEC = RecordCodecBuilder.create(
				c -> c.group(
								Codec.INT.fieldOf("i").forGetter(LiftChange::i),
								BuildingShape.Cell.CODEC.fieldOf("cell").forGetter(LiftChange::cell))
						.apply(c, LiftChange::new));
	}

	/** Position lists are saved as packed long arrays. */
	private static final Codec<long[]> LONGS = Codec.LONG_STREAM.xmap(LongStream::toArray, Arrays::stream);

	private static void putLongs(net.minecraft.world.level.storage.ValueOutput out, String name
			, long[] v) {
		out.store(name, LONGS, v);
	}

	private static java.util.Optional<long[]> getLongs(net.minecraft.world.level.storage.ValueInput in,
	                                                   String name) {
		return in.read(name, LONGS);
	}

	private static long[] pack(java.util.Collection<BlockPos> ps) {
		long[] out = new long[ps.size()];
		int k = 0;
		for (BlockPos p : ps) {
			out[k++] = p.asLong();
		}
		return out;
	}

	private static java.util.List<BlockPos> unpack(long[] ps) {
		java.util.List<BlockPos> out = new java.util.ArrayList<>(ps.length);
		for (long l : ps) {
			out.add(BlockPos.of(l));
		}
		return out;
	}

	@Override
	protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput out) {
		super.addAdditionalSaveData(out);
		out.store("blocks", BuildingShape.SAVE_CODEC, shape.cells());
		out.store("hanging", BuildingWorld.Hanging.CODEC.listOf(), hanging);
		putLongs(out, "home_packed", pack(home));
		out.putInt("progress", progress());
		// Lift bookkeeping is saved only during LIFTING, so the lift can finish after a reload.
		if (phase() == Phase.LIFTING) {
			// What the lift has found so far, so it can finish after a reload.
			java.util.List<LiftChange> changes = new java.util.ArrayList<>();
			liftChanges.forEach((i, c) -> changes.add(new LiftChange(i, c)));
			out.store("lift_changes", LiftChange.CODEC.listOf(), changes);
			putLongs(out, "lift_gone", liftGone.toLongArray());
		}
		if (placeOrigin != null) {
			out.store("place_origin", net.minecraft.core.BlockPos.CODEC, placeOrigin);
			out.putInt("place_mode", placeMode.ordinal());
			out.putInt("place_then", placeThen.ordinal());
			putLongs(out, "placed", pack(placed));
		}
		if (!notifyQueue.isEmpty()) {
			// Pending neighbour updates, split by whether a block was removed or placed.
			java.util.List<BlockPos> lifted = new java.util.ArrayList<>();
			java.util.List<BlockPos> arrived = new java.util.ArrayList<>();
			for (BuildingWorld.Notify n : notifyQueue) {
				(n.removed() == null ? arrived : lifted).add(n.pos());
			}

			putLongs(out, "notify_lifted", pack(lifted));

			putLongs(out, "notify_placed", pack(arrived));
		}
		out.putInt("rot", rot());
		out.putFloat("yaw", bodyYaw);
		out.putBoolean("wheel_out", wheelOut());
		out.store("prisoners", HouseSuction.Saved.CODEC.listOf(), suction.save());
		out.putInt("phase", phase().ordinal());
		// Age is saved instead of the tick, and load rebases it on the new game time.
		out.putInt("phase_age", age());
		out.putInt("phase_len", phaseLength());
		out.putInt("flags", flags());
		out.putInt("mouth", mouthCell());
		out.putInt("mouth_side", mouthSide().get3DDataValue());
		org.joml.Vector3fc m = mouthPoint();
		out.store("mouth_point", net.minecraft.world.phys.Vec3.CODEC, new net.minecraft.world.phys.Vec3(m.x(),
				m.y(), m.z()));
		out.putFloat("hand", handWidth());
		out.store("sit_origin", net.minecraft.core.BlockPos.CODEC, sitOrigin());
		if (strayHome != null) {
			out.store("stray_home", net.minecraft.core.BlockPos.CODEC, strayHome);
		}
		out.putInt("stray_ticks", strayTicks);
		if (settleSpot != null) {
			out.store("settle_spot", net.minecraft.core.BlockPos.CODEC, settleSpot);
		}
		if (settleFrom != null) {
			out.store("settle_from", net.minecraft.world.phys.Vec3.CODEC, settleFrom);
		}
		if (sitTarget != null) {
			out.store("sit_target", net.minecraft.core.BlockPos.CODEC, sitTarget);
			out.putBoolean("sit_release", sitRelease);
		}
		out.putInt("pending_sit", pendingSit);
	}

	@Override
	protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput in) {
		super.readAdditionalSaveData(in);
		java.util.List<BuildingShape.Cell> cells = in.read("blocks", BuildingShape.SAVE_CODEC)
				// Fall back to the older cell list.
				.orElseGet(() -> in.read("cells", BuildingShape.CELLS_CODEC).orElse(java.util.List.of()));
		shape = BuildingShape.of(cells);
		cellShapes = null;
		hanging = new java.util.ArrayList<>(in.read("hanging", BuildingWorld.Hanging.CODEC.listOf())
				.orElse(java.util.List.of()));
		// Fall back to the unpacked position list.
		home = getLongs(in, "home_packed")
				.map(PossessedBuildingEntity::unpack)
				.orElseGet(() -> new java.util.ArrayList<>(in.read("home",
						net.minecraft.core.BlockPos.CODEC.listOf()).orElse(java.util.List.of())));
		entityData.set(DATA_PROGRESS, in.getIntOr("progress", 0));
		liftChanges.clear();
		for (LiftChange c : in.read("lift_changes", LiftChange.CODEC.listOf()).orElse(java.util.List.of())) {
			liftChanges.put(c.i(), c.cell());
		}
		liftGone.clear();
		getLongs(in, "lift_gone").ifPresent(a -> liftGone.or(java.util.BitSet.valueOf(a)));
		placeOrigin = in.read("place_origin", net.minecraft.core.BlockPos.CODEC).orElse(null);
		placeMode = BuildingWorld.Mode.values()[Mth.clamp(in.getIntOr("place_mode", 0), 0,
				BuildingWorld.Mode.values().length - 1)];
		placeThen = AfterPlacing.values()[
				Mth.clamp(in.getIntOr("place_then", 0), 0, AfterPlacing.values().length - 1)];
		placed.clear();
		getLongs(in, "placed").ifPresent(a -> placed.addAll(unpack(a)));
		// Removals first, then placements.
		notifyQueue.clear();
		getLongs(in, "notify_lifted").ifPresent(
				a -> {
					for (BlockPos p : unpack(a)) {
						// Reloaded lift notifications use air as the removed state.
						notifyQueue.add(new BuildingWorld.Notify(p, Blocks.AIR.defaultBlockState()));
					}
				});
		getLongs(in, "notify_placed").ifPresent(
				a -> {
					for (BlockPos p : unpack(a)) {
						notifyQueue.add(new BuildingWorld.Notify(p, null));
					}
				});

		// The saved heading decides the rotation; without one, use the saved quarter turn.
		int savedRot = in.getIntOr("rot", 0) & 3;
		// The saved yaw decides everything. Without it, 90 × the saved rotation is used, and the
		// rotation is derived from the yaw.
		bodyYaw = bodyYawO = net.minecraft.util.Mth.wrapDegrees(in.getFloatOr("yaw", 90f * savedRot));
		entityData.set(DATA_YAW, bodyYaw);
		entityData.set(DATA_ROT, Math.floorMod(Math.round(bodyYaw / 90f), 4));
		int phase = Mth.clamp(in.getIntOr("phase", Phase.STANDING.ordinal()), 0,
				Phase.values().length - 1);
		entityData.set(DATA_PHASE, phase);
		entityData.set(DATA_PHASE_LEN, Math.max(1, in.getIntOr("phase_len", 1)));
		// Game time differs after a load, so the phase start is rebuilt from the saved age.
		entityData.set(DATA_PHASE_TICK, now() - in.getIntOr("phase_age", 0));
		entityData.set(DATA_FLAGS, in.getIntOr("flags", 0));
		entityData.set(DATA_MOUTH, in.getIntOr("mouth", -1));
		entityData.set(DATA_MOUTH_SIDE, in.getIntOr("mouth_side", Direction.NORTH.get3DDataValue()));
		Vec3 mp = in.read("mouth_point", net.minecraft.world.phys.Vec3.CODEC).orElse(new net.minecraft.world.phys.Vec3(shape.sx()
				/ 2.0, BIG_Y, 0));
		entityData.set(DATA_MOUTH_POINT, new Vector3f((float) mp.x, (float) mp.y, (float) mp.z));
		entityData.set(DATA_HAND, in.getFloatOr("hand", 0.25f));
		entityData.set(DATA_SIT_ORIGIN, in.read("sit_origin", net.minecraft.core.BlockPos.CODEC).orElse(BlockPos.ZERO));
		strayHome = in.read("stray_home", net.minecraft.core.BlockPos.CODEC).orElse(null);
		strayTicks = in.getIntOr("stray_ticks", 0);
		settleSpot = in.read("settle_spot", net.minecraft.core.BlockPos.CODEC).orElse(null);
		settleFrom = in.read("settle_from", net.minecraft.world.phys.Vec3.CODEC).orElse(null);
		settleTo = settleSpot == null ? null : feetFor(settleSpot);
		sitTarget = in.read("sit_target", net.minecraft.core.BlockPos.CODEC).orElse(null);
		sitRelease = in.getBooleanOr("sit_release", false);
		pendingSit = in.getIntOr("pending_sit", 0);
		com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart d = com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart.get();
		if (d != null) {
			// Leg length follows the loaded shape only when the config exists; otherwise it keeps
			// the synced value.
			entityData.set(DATA_LEG, d.legLength(Math.max(shape.sx(), shape.sz())));
		}
		// The helm spot is derived from shape and mouth rather than saved.
		placeHelm();
		if (in.getBooleanOr("wheel_out", false)
				&& (helmFlags() & HELM_PLACED) != 0) {
			entityData.set(DATA_HELM_FLAGS, helmFlags() | HELM_OUT);
			// A wheel that was out loads fully grown, 1000 ticks past its start.
			entityData.set(DATA_WHEEL_TICK, now() - 1000);
		}
		suction.load(in.read("prisoners", HouseSuction.Saved.CODEC.listOf()).orElse(java.util.List.of()));
		// The flag makes the first server tick check the record and tombstone.
		loadedFromSave = true;
		// Rebuild the extra data without sending it.
		syncExtra(false);
		setBoundingBox(makeBoundingBox(position()));
	}

	/** What the records need to put this house down later. */
	PossessedRecords.Snapshot snapshot() {
		Phase p = phase();
		// Put-down goes to the sit origin when sitting, to the placing origin mid-place, and under
		// the body otherwise.
		BlockPos at = p == Phase.SAT ? sitOrigin()
				: p == Phase.PLACING && placeOrigin != null ? placeOrigin : gridOriginNow();
		return new PossessedRecords.Snapshot(
				getUUID(),
				shape,
				rot(),
				at,
				java.util.List.copyOf(home),
				java.util.List.copyOf(hanging),
				p == Phase.SAT,
				p == Phase.LIFTING,
				p == Phase.PLACING ? progress() : -1,
				placeMode);
	}

	// =============================================================================================
	// AI
	// =============================================================================================

	@Override
	protected void registerGoals() {
		// Lower numbers win: biting beats seeking a seat, which beats following, straying and
		// idling.
		goalSelector.addGoal(1, new BiteGoal());
		goalSelector.addGoal(2, new SeekSeatGoal());
		goalSelector.addGoal(3, new FollowOwnerGoal());
		goalSelector.addGoal(4, new StrayGoal());
		goalSelector.addGoal(5, new IdleGoal());
		targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this));
		targetSelector.addGoal(2, new OwnerHurtTargetGoal(this));
		targetSelector.addGoal(3, new HurtByTargetGoal(this));
	}

	/** Chase the target until it's in reach and in front, then bite. */
	final class BiteGoal extends Goal {
		BiteGoal() {
			setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
		}

		@Override
		public boolean canUse() {
			LivingEntity t = getTarget();
			return awake() && sitTarget == null && t != null && t.isAlive()
					&& MobControl.mayAttack(PossessedBuildingEntity.this) && t.level() == level()
					&& distanceToSqr(t) < 32 * 32 && !(t instanceof Player p && (p.isCreative()
					|| p.isSpectator()));
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			return true;
		}

		@Override
		public void stop() {
			stopWalking();
		}

		@Override
		public void tick() {
			LivingEntity t = getTarget();
			if (t == null) {
				return;
			}
			faceToward(t.position().subtract(position()));
			double reach = PossessedBuildingDart.cfg().biteReach();
			if (reachTo(t) <= reach && inFront(t)) {
				stopWalking();
				if (canBiteNow()) {
					startBite(t);
				}
				return;
			}
			// The mouth is not at our feet, so aim where the mouth is going to be.
			Vec3 m = mouthWorld();
			Vec3 mouthOffset = new Vec3(m.x - getX(), 0, m.z - getZ());
			Direction f = mouthFacing();
			// Stop a little short of the target, in front of the mouth.
			double gap = t.getBbWidth() / 2.0 + reach * 0.5;
			Vec3 goal = t.position().subtract(mouthOffset)
					.subtract(f.getStepX() * gap, 0, f.getStepZ() * gap);
			walkTo(goal, 0.4);
		}
	}

	/** Walk to the chosen sit spot and settle; settle in place once the deadline passes. */
	final class SeekSeatGoal extends Goal {
		SeekSeatGoal() {
			setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
		}

		@Override
		public boolean canUse() {
			return awake() && sitTarget != null;
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			return true;
		}

		@Override
		public void tick() {
			BlockPos spot = sitTarget;
			if (spot == null) {
				return;
			}
			Vec3 feet = feetFor(spot);
			double dx = feet.x - getX();
			double dz = feet.z - getZ();
			// The body settles within 1 block horizontally and 1.5 vertically of the spot's feet
			// position.
			if (dx * dx + dz * dz <= 1 && Math.abs(feet.y - getY()) <= 1.5) {
				startSettling(spot, sitRelease);
				return;
			}
			if (tickCount >= sitDeadline && level() instanceof ServerLevel sl) {
				startSettling(SitSpots.inPlace(sl, shape, rot(), gridOriginNow(), getUUID()), sitRelease);
				return;
			}

			walkTo(feet, 0.5);
		}
	}

	/** Keep close to the owner. */
	final class FollowOwnerGoal extends Goal {
		FollowOwnerGoal() {
			setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
		}

		/** Horizontal distance from the owner to the edge of our body. */
		private double gap(LivingEntity owner) {
			return Math.sqrt(owner.distanceToSqr(getX(), owner.getY(), getZ())) - radius();
		}

		@Override
		public boolean canUse() {
			LivingEntity owner = getOwner();
			// Following starts beyond followStart and stops inside followStop, so the goal does
			// not flicker on and off at one distance.
			return awake() && sitTarget == null && !isOrderedToSit() && owner != null
					&& !owner.isSpectator() && owner.level() == level()
					&& gap(owner) > PossessedBuildingDart.cfg().followStart();
		}

		@Override
		public boolean canContinueToUse() {
			LivingEntity owner = getOwner();
			return awake() && sitTarget == null && !isOrderedToSit() && owner != null
					&& !owner.isSpectator() && owner.level() == level()
					&& gap(owner) > PossessedBuildingDart.cfg().followStop();
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			return true;
		}

		@Override
		public void stop() {
			stopWalking();
		}

		@Override
		public void tick() {
			LivingEntity owner = getOwner();
			if (owner == null) {
				return;
			}
			if (shouldTryTeleportToOwner()) {
				tryToTeleportToOwner();
				return;
			}
			Vec3 to = owner.position().subtract(position());
			if (to.horizontalDistanceSqr() > 16) {
				// Only turn toward an owner more than four blocks away.
				faceToward(to);
			}
			walkTo(owner.position(), radius() + PossessedBuildingDart.cfg().followStop());
		}
	}

	/** Wander near where it was left—no home wanted this one. */
	final class StrayGoal extends Goal {
		private int nextMove;

		StrayGoal() {
			setFlags(EnumSet.of(Flag.MOVE));
		}

		@Override
		public boolean canUse() {
			return awake() && isStray() && sitTarget == null && strayHome != null && getTarget() == null;
		}

		@Override
		public void tick() {
			if (strayHome == null || !(level() instanceof ServerLevel sl)) {
				return;
			}
			// Before the next move it keeps walking; once it arrives it stops and waits.
			if (tickCount < nextMove && !arrived()) {
				return;
			}
			if (tickCount < nextMove) {
				stopWalking();
				return;
			}
			net.minecraft.util.RandomSource rnd = FwipRandom.get(sl);
			// The next move comes in 120 to 239 ticks.
			nextMove = tickCount + 120 + rnd.nextInt(120);
			int rr = PossessedBuildingDart.cfg().strayRadius();
			// The goal is within strayRadius blocks of the stray home on each axis.
			Vec3 goal = Vec3.atBottomCenterOf(strayHome).add(rnd.nextInt(2 * rr + 1) - rr,
					0, rnd.nextInt(2 * rr + 1) - rr);
			faceToward(goal.subtract(position()));
			walkTo(goal, 1.0);
		}
	}

	/** Wag now and then while standing idle. */
	final class IdleGoal extends Goal {
		IdleGoal() {
			setFlags(EnumSet.noneOf(Flag.class));
		}

		@Override
		public boolean canUse() {
			return phase() == Phase.STANDING && getTarget() == null && hurtTime == 0
					&& now() >= nextWagTick;
		}

		/** One wag and done. */
		@Override
		public boolean canContinueToUse() {
			return false;
		}

		@Override
		public void start() {
			if (!(level() instanceof ServerLevel sl)) {
				return;
			}
			int every = PossessedBuildingDart.cfg().wagEvery();
			// Spread out, so nearby houses don't all wag on the same tick.
			nextWagTick = now() + every / 2 + FwipRandom.get(sl).nextInt(every);
			if (tickCount > 40) {
				// Not in the first two seconds after appearing.
				wag(false);
			}
		}
	}

	// =============================================================================================
	// Client-side helpers for the synced extra data
	// =============================================================================================

	/** A block entity for rendering a cell on the client, loaded from its update tag when there is one. */
	public static @Nullable BlockEntity clientBlockEntity(Level level, BlockPos at, BlockState state,
			@Nullable CompoundTag updateTag) {
		if (!(state.getBlock() instanceof EntityBlock eb)) {
			return null;
		}
		// The block entity is created fresh for rendering; an update tag, when present, fills its
		// contents.
		BlockEntity be = eb.newBlockEntity(at, state);
		if (be == null) {
			return null;
		}
		be.setLevel(level);
		if (updateTag != null) {
			try {
				be.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
						updateTag));
			} catch (RuntimeException e) {
				// A tag that won't load leaves the block entity empty.
			}
		}
		return be;
	}

	/** Parse the extra data; anything empty or unreadable gives an empty tag. */
	public static CompoundTag parseExtra(String s) {
		if (s == null || s.isEmpty()) {
			return new CompoundTag();
		}
		try {
			return TagParser.parseCompoundFully(s);
		} catch (Exception e) {
			return new CompoundTag();
		}
	}

	public static List<BuildingWorld.Hanging> hangingOf(CompoundTag extra) {
		List<BuildingWorld.Hanging> out = new ArrayList<>();
		for (Tag t : extra.getListOrEmpty("hang")) {
			BuildingWorld.Hanging.CODEC.parse(NbtOps.INSTANCE, t).result().ifPresent(out::add);
		}
		return out;
	}

	public static Optional<CompoundTag> blockEntityTagOf(CompoundTag extra, int cell) {
		for (Tag t : extra.getListOrEmpty("be")) {
			if (t instanceof CompoundTag c && c.getIntOr("i", -1) == cell) {
				return c.getCompound("t");
			}
		}
		return Optional.empty();
	}

	// --- Test hooks ---------------------------------------------------------------------------------
	public void testBiteNow(LivingEntity t) {
		startBite(t);
		// The start is backdated by SNAP_TICK, so the next biteTick snaps at once.
		biteStart = now() - SNAP_TICK;
	}

	/** Jump the phase clock to its end and run the phase's completion logic. */
	public void testFinishPhase() {
		// The phase clock jumps to its end before the phase's own tick logic runs.
		entityData.set(DATA_PHASE_TICK, now() - phaseLength());
		if (!(level() instanceof ServerLevel sl)) {
			return;
		}
		switch (phase()) {
			case WAKING -> serverTick(sl);
			case SETTLING -> settleTick(sl, phaseLength());
			case COLLAPSING -> tickDeath();
			case LIFTING -> {
				while (phase() == Phase.LIFTING && !isRemoved()) {
					liftTick(sl);
				}
			}
			default -> {
			}
		}
		// Placing is run to the end, including any placing the finished phase began.
		while (phase() == Phase.PLACING && !isRemoved()) {
			serverTick(sl);
		}
	}

	public int testNotifyQueue() { return notifyQueue.size(); }
	public String testTurnBlocker(int nr) {
		if (nr == rot()) return "same facing";
		if (phase() != Phase.STANDING) return "phase " + phase();
		if (hasRiders()) return "riders";
		net.minecraft.world.phys.AABB now = getBoundingBox();
		net.minecraft.world.phys.AABB next = boxFor(position(), nr);
		for (var s : level().getBlockCollisions(this, next.deflate(0.01))) {
			if (!s.isEmpty()) return "block " + s.bounds();
		}
		for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, next,
				e -> e != this && !e.isSpectator() && e.isAlive())) {
			if (!now.intersects(e.getBoundingBox())) return "creature " + e;
		}
		return "";
	}

	public boolean testTurn(int nr) {
		turnCooldown = 0;
		return tryTurn(nr);
	}

	/** Finish the wheel animation immediately without waiting ticks. */
	public void testGrowWheel() {
		setWheel(true);
		entityData.set(DATA_WHEEL_TICK, now() - 10000);
	}

	/** Set an exact heading. */
	public void testYaw(float yaw) {
		setBodyYaw(yaw);
		prevFrame = null;
	}

	public double testReach(LivingEntity t) {
		return reachTo(t);
	}

	public boolean inFrontForTests(LivingEntity t) {
		return inFront(t);
	}

	public PossessedBuildingEntity testPet() {
		addTag("fwip_possessed_test");
		return this;
	}

	public void testAsLoaded() {
		loadedFromSave = true;
		firstTickDone = false;
	}

	public @org.jspecify.annotations.Nullable BlockPos testSitTarget() {
		return sitTarget;
	}

	/** Skip the sit walk: settle straight away and finish. */
	public void testSettleNow() {
		if (sitTarget != null) {
			startSettling(sitTarget, sitRelease);
		}
		testFinishPhase();
	}

	/** Settle straight away and run only the settling step, not the placing after it. */
	public void testSettleOnly() {
		if (sitTarget != null) {
			startSettling(sitTarget, sitRelease);
		}
		entityData.set(DATA_PHASE_TICK, now() - phaseLength());
		if (level() instanceof ServerLevel sl && phase() == Phase.SETTLING) {
			settleTick(sl, phaseLength());
		}
	}

	static net.minecraft.world.level.block.Block blockOf(net.minecraft.world.level.block.state.BlockState s) {
		return s.getBlock();
	}
}
