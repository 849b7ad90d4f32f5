// Stand-in for Minecraft's Entity: only what this mod calls.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.extensions.IForgeEntity;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.extensions.IEntityExtension;

public class Entity implements SynchedEntityData.SyncedDataHolder, IEntityExtension, IForgeEntity {
    // NeoForge's and Forge's patches: the entity's data attachments and capability providers.
    private final Map<AttachmentType<?>, Object> neoforgeAttachments = new HashMap<>();
    private final IForgeEntity.Capabilities forgeCapabilities = new IForgeEntity.Capabilities();

    @Override
    public Map<AttachmentType<?>, Object> neoforge$attachments() {
        return neoforgeAttachments;
    }

    @Override
    public IForgeEntity.Capabilities forge$capabilities() {
        return forgeCapabilities;
    }

    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    /** A saved rotation: [yaw, pitch]. */
    private static final Codec<List<Float>> ROTATION_CODEC = Codec.FLOAT.listOf(2, 2);
    protected static final EntityDataAccessor<Pose> DATA_POSE = SynchedEntityData.defineId(Entity.class, net.minecraft.network.syncher.EntityDataSerializers.POSE);

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private float yRot;
    private float xRot;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public boolean noPhysics;
    public double fallDistance;
    public boolean needsSync;
    public boolean syncVelocity;
    private boolean onGround;
    /** How far a living entity has walked on the ground, and at what distance its next step sounds. */
    private float moveDist;
    private float nextStep = 1.0F;
    /** The block that held the entity up when it last landed on the ground; empty while in the air. */
    public java.util.Optional<BlockPos> mainSupportingBlockPos = java.util.Optional.empty();
    private boolean noGravity;
    private boolean silent;
    private boolean invisible;
    private boolean invulnerable;
    private boolean glowingTag;
    private boolean shiftKeyDown;
    private boolean sprinting;
    protected boolean wasTouchingWater;
    protected boolean wasInLava;
    private int remainingFireTicks;
    private int airSupply = 300;
    private Component customName;
    private boolean customNameVisible;
    private final Set<String> tags = new HashSet<>();
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private RemovalReason removalReason;
    private net.minecraft.world.level.entity.EntityInLevelCallback levelCallback = net.minecraft.world.level.entity.EntityInLevelCallback.NULL;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineBaseSynchedData(builder);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0, 0.0, 0.0);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /** The data every entity syncs, defined before the subclasses' own. */
    private void defineBaseSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_POSE, Pose.STANDING);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        if (DATA_POSE.equals(accessor)) {
            refreshDimensions();
        }
    }

    @Override
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {
    }

    /** Sets one of the entity's component-backed properties (a variant, a colour); ignored when it has none of that type. */
    public final <T> void setComponent(net.minecraft.core.component.DataComponentType<T> type, T value) {
        applyImplicitComponent(type, value);
    }

    protected <T> boolean applyImplicitComponent(net.minecraft.core.component.DataComponentType<T> type, T value) {
        return false;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public EntityType<?> getType() {
        return type;
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return type.is(tag);
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public RandomSource getRandom() {
        return random;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public String getScoreboardName() {
        return getStringUUID();
    }

    public ProblemReporter.PathElement problemPath() {
        return new ProblemReporter.ElementReferencePathElement(getType() + "@" + getStringUUID());
    }

    // --- position, rotation, movement

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public int getBlockX() {
        return (int) Math.floor(position.x);
    }

    public int getBlockY() {
        return (int) Math.floor(position.y);
    }

    public int getBlockZ() {
        return (int) Math.floor(position.z);
    }

    public Vec3 position() {
        return position;
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick, zo + (getZ() - zo) * partialTick);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(getX(), getY(), getZ());
    }

    public BlockPos getOnPos() {
        return mainSupportingBlockPos.orElseGet(() -> BlockPos.containing(getX(), getY() - 0.2, getZ()));
    }

    /** On the ground: looks up the block under the feet that holds the entity up; in the air: none. */
    protected void checkSupportingBlock(boolean onGround, Vec3 movement) {
        if (onGround) {
            AABB box = getBoundingBox();
            AABB feet = new AABB(box.minX, box.minY - 1.0E-6, box.minZ, box.maxX, box.minY, box.maxZ);
            mainSupportingBlockPos = level.findSupportingBlock(this, feet);
        } else {
            mainSupportingBlockPos = java.util.Optional.empty();
        }
    }

    public net.minecraft.world.level.ChunkPos chunkPosition() {
        return net.minecraft.world.level.ChunkPos.containing(blockPosition());
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = makeBoundingBox(position);
        if (levelCallback != null) {
            levelCallback.onMove();
        }
    }

    /** Set by the level that holds this entity; told when it moves or leaves. */
    public void setLevelCallback(net.minecraft.world.level.entity.EntityInLevelCallback callback) {
        this.levelCallback = callback;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    public void setOldPosAndRot(Vec3 pos, float yRot, float xRot) {
        xo = xOld = pos.x;
        yo = yOld = pos.y;
        zo = zOld = pos.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void snapTo(double x, double y, double z) {
        snapTo(x, y, z, yRot, xRot);
    }

    public void snapTo(Vec3 pos) {
        snapTo(pos.x, pos.y, pos.z);
    }

    public void snapTo(Vec3 pos, float yRot, float xRot) {
        snapTo(pos.x, pos.y, pos.z, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        snapTo(x, y, z);
    }

    /**
     * In this stub the level field is only reassigned before the snap, and true is always
     * returned; the entity is neither added to the given level nor removed from the old one,
     * whereas Minecraft routes this call through teleport with a transition, which moves the
     * entity between levels.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
        double nx = relatives.contains(Relative.X) ? getX() + x : x;
        double ny = relatives.contains(Relative.Y) ? getY() + y : y;
        double nz = relatives.contains(Relative.Z) ? getZ() + z : z;
        float ny2 = relatives.contains(Relative.Y_ROT) ? this.yRot + yRot : yRot;
        float nx2 = relatives.contains(Relative.X_ROT) ? this.xRot + xRot : xRot;
        this.level = level;
        snapTo(nx, ny, nz, ny2, nx2);
        return true;
    }

    /**
     * Moves as the transition says (relative parts added to the current values) and runs its follow-up.
     * Within one level the entity itself moves. Into another level a copy of this entity is made there
     * and this one is removed (a server player moves itself: see ServerPlayer).
     */
    public Entity teleport(net.minecraft.world.level.portal.TeleportTransition transition) {
        if (transition.newLevel() != level) {
            if (this instanceof Player || isRemoved()) {
                return null;
            }
            Entity copy = getType().create(transition.newLevel(), EntitySpawnReason.DIMENSION_TRAVEL);
            if (copy == null) {
                return null;
            }
            List<Entity> riders = getPassengers();
            copy.restoreFrom(this);
            ejectPassengers();
            stopRiding();
            setRemoved(RemovalReason.CHANGED_DIMENSION);
            Entity moved = copy.teleportInLevel(transition, true);
            // The riders go along and sit on the copy again.
            for (Entity rider : riders) {
                Entity r = rider.teleport(new net.minecraft.world.level.portal.TeleportTransition(transition.newLevel(),
                    moved.position(), rider.getDeltaMovement(), rider.getYRot(), rider.getXRot(), Set.of(),
                    net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));
                if (r != null) {
                    r.startRiding(moved, true, false);
                }
            }
            return moved;
        }
        return teleportInLevel(transition, false);
    }

    /** Puts this entity where the transition says in the level it is in (adding it there when asked), then runs the follow-up. */
    protected final Entity teleportInLevel(net.minecraft.world.level.portal.TeleportTransition transition, boolean addToLevel) {
        Set<Relative> rel = transition.relatives();
        Vec3 p = transition.position();
        teleportTo(transition.newLevel(), p.x, p.y, p.z, rel, transition.yRot(), transition.xRot(), true);
        Vec3 d = transition.deltaMovement();
        setDeltaMovement(rel.contains(Relative.DELTA_X) ? deltaMovement.x + d.x : d.x,
            rel.contains(Relative.DELTA_Y) ? deltaMovement.y + d.y : d.y,
            rel.contains(Relative.DELTA_Z) ? deltaMovement.z + d.z : d.z);
        if (addToLevel) {
            transition.newLevel().addFreshEntity(this);
        }
        for (Entity passenger : getPassengers()) {
            positionRider(passenger);
        }
        transition.postTeleportTransition().onTransition(this);
        return this;
    }

    /** Takes over another entity's state (used for the copy made when an entity changes level). */
    public void restoreFrom(Entity old) {
        this.uuid = old.uuid;
        snapTo(old.getX(), old.getY(), old.getZ(), old.yRot, old.xRot);
        this.deltaMovement = old.deltaMovement;
        this.fallDistance = old.fallDistance;
        this.remainingFireTicks = old.remainingFireTicks;
        this.airSupply = old.airSupply;
        this.noGravity = old.noGravity;
        this.silent = old.silent;
        this.invisible = old.invisible;
        this.invulnerable = old.invulnerable;
        this.glowingTag = old.glowingTag;
        this.customName = old.customName;
        this.customNameVisible = old.customNameVisible;
        this.tags.clear();
        this.tags.addAll(old.tags);
        // What the kind of entity keeps (an item entity's stack, a mob's health) goes along, as saved and read back.
        net.minecraft.world.level.storage.TagValueOutput kept = net.minecraft.world.level.storage.TagValueOutput
                .createWithContext(net.minecraft.util.ProblemReporter.DISCARDING, old.registryAccess());
        old.addAdditionalSaveData(kept);
        readAdditionalSaveData(net.minecraft.world.level.storage.TagValueInput.create(
                net.minecraft.util.ProblemReporter.DISCARDING, registryAccess(), kept.buildResult()));
    }

    public float getYRot() {
        return yRot;
    }

    public float getYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick;
    }

    public float getViewYRot(float partialTick) {
        return getYRot(partialTick);
    }

    public float getViewXRot(float partialTick) {
        return getXRot(partialTick);
    }

    public float getXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick;
    }

    public float rotate(net.minecraft.world.level.block.Rotation rotation) {
        float w = Math.floorMod((int) getYRot(), 360);
        return switch (rotation) {
            case CLOCKWISE_180 -> w + 180.0F;
            case COUNTERCLOCKWISE_90 -> w + 270.0F;
            case CLOCKWISE_90 -> w + 90.0F;
            default -> w;
        };
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    protected void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0F);
        setXRot(xRot % 360.0F);
    }

    private static double viewScale = 1.0;

    public static double getViewScale() {
        return viewScale;
    }

    public void setXRot(float xRot) {
        this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
    }

    /** Turns by a mouse movement: 0.15 degrees per unit, pitch kept within straight up and down. */
    public void turn(double yaw, double pitch) {
        float dx = (float) pitch * 0.15F;
        float dy = (float) yaw * 0.15F;
        setXRot(getXRot() + dx);
        setYRot(getYRot() + dy);
        xRotO = Math.max(-90.0F, Math.min(90.0F, xRotO + dx));
        yRotO += dy;
    }

    /**
     * Gives the body yaw here; in Minecraft the base Entity returns 0 and only living entities
     * keep a separate head yaw.
     */
    public float getYHeadRot() {
        return yRot;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    /**
     * The partial tick is ignored, so the vector always comes from the current rotation, while
     * Minecraft uses the view rotation interpolated between the last tick and this one.
     */
    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(xRot, yRot);
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void lerpMotion(Vec3 motion) {
        setDeltaMovement(motion);
    }

    public Vec3 getKnownMovement() {
        return deltaMovement;
    }

    /** How far the box may really move: each axis (y first, then the larger horizontal one) is cut at the first collider. */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<net.minecraft.world.phys.shapes.VoxelShape> colliders) {
        List<net.minecraft.world.phys.shapes.VoxelShape> all = collectCollidersIgnoringWorldBorder(entity, level, colliders, box.expandTowards(movement));
        double dx = movement.x;
        double dy = movement.y;
        double dz = movement.z;
        if (dy != 0.0) {
            dy = collideAxis(Direction.Axis.Y, box, dy, all);
            box = box.move(0.0, dy, 0.0);
        }
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst && dz != 0.0) {
            dz = collideAxis(Direction.Axis.Z, box, dz, all);
            box = box.move(0.0, 0.0, dz);
        }
        if (dx != 0.0) {
            dx = collideAxis(Direction.Axis.X, box, dx, all);
            box = box.move(dx, 0.0, 0.0);
        }
        if (!zFirst && dz != 0.0) {
            dz = collideAxis(Direction.Axis.Z, box, dz, all);
        }
        return new Vec3(dx, dy, dz);
    }

    private static double collideAxis(Direction.Axis axis, AABB box, double desired, List<net.minecraft.world.phys.shapes.VoxelShape> shapes) {
        for (net.minecraft.world.phys.shapes.VoxelShape shape : shapes) {
            if (Math.abs(desired) < 1.0E-7) {
                return 0.0;
            }
            desired = shape.collide(axis, box, desired);
        }
        return desired;
    }

    /** What this entity looks at within reach: the first block on the view ray. */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean includeFluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
            includeFluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        needsSync = true;
    }

    public void push(Vec3 v) {
        push(v.x, v.y, v.z);
    }

    public void push(Entity other) {
        if (isPassengerOfSameVehicle(other) || other.noPhysics || noPhysics) {
            return;
        }
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d >= 0.01) {
            d = Math.sqrt(d);
            dx = dx / d * Math.min(1.0, 1.0 / d) * 0.05;
            dz = dz / d * Math.min(1.0, 1.0 / d) * 0.05;
            if (!isVehicle() && isPushable()) {
                push(-dx, 0.0, -dz);
            }
            if (!other.isVehicle() && other.isPushable()) {
                other.push(dx, 0.0, dz);
            }
        }
    }

    /** Moves by delta, stopped by the blocks' collision shapes (stepping up low ones); landing hits the block below. */
    public void move(MoverType type, Vec3 delta) {
        if (noPhysics) {
            setPos(getX() + delta.x, getY() + delta.y, getZ() + delta.z);
            return;
        }
        // Unlike Minecraft, this move applies no block speed factor, as on soul sand, and no
        // cobweb-style stuck slowdown to the motion.
        Vec3 moved = collide(delta);
        setPos(getX() + moved.x, getY() + moved.y, getZ() + moved.z);
        horizontalCollision = !closeTo(moved.x, delta.x) || !closeTo(moved.z, delta.z);
        verticalCollision = moved.y != delta.y;
        verticalCollisionBelow = verticalCollision && delta.y < 0.0;
        setOnGround(verticalCollisionBelow);
        checkSupportingBlock(verticalCollisionBelow, moved);
        BlockPos below = getOnPos();
        net.minecraft.world.level.block.state.BlockState belowState = level.getBlockState(below);
        checkFallDamage(moved.y, onGround, belowState, below);
        if (onGround && this instanceof LivingEntity && !belowState.isAir()) {
            moveDist += (float) moved.horizontalDistance() * 0.6F;
            if (moveDist > nextStep) {
                nextStep = moveDist + 1.0F;
                playStepSound(below, belowState);
            }
        }
        if (horizontalCollision) {
            setDeltaMovement(closeTo(moved.x, delta.x) ? deltaMovement.x : 0.0, deltaMovement.y, closeTo(moved.z, delta.z) ? deltaMovement.z : 0.0);
        }
        if (verticalCollisionBelow) {
            belowState.getBlock().updateEntityMovementAfterFallOn(level, this);
        } else if (verticalCollision) {
            setDeltaMovement(deltaMovement.x, 0.0, deltaMovement.z);
        }
    }

    /** The fall counts to where it ends (the last drop too); landing on the block below ends it there. */
    protected void checkFallDamage(double y, boolean onGround, net.minecraft.world.level.block.state.BlockState state, BlockPos pos) {
        if (y < 0.0) {
            fallDistance -= y;
        }
        if (onGround) {
            if (fallDistance > 0.0) {
                state.getBlock().fallOn(level, state, pos, this, fallDistance);
            }
            resetFallDistance();
        }
    }

    private static boolean closeTo(double a, double b) {
        return Math.abs(a - b) < 1.0E-7;
    }

    /** The move cut by the blocks and by the entities that can be collided with (stepping up low ones). */
    private Vec3 collide(Vec3 delta) {
        AABB box = getBoundingBox();
        List<net.minecraft.world.phys.shapes.VoxelShape> entities = level.getEntityCollisions(this, box.expandTowards(delta));
        Vec3 moved = delta.lengthSqr() == 0.0 ? delta : collideBoundingBox(this, delta, box, level, entities);
        float step = maxUpStep();
        boolean blockedSideways = !closeTo(moved.x, delta.x) || !closeTo(moved.z, delta.z);
        if (step > 0.0F && blockedSideways && (onGround || delta.y < 0.0 && moved.y != delta.y)) {
            Vec3 up = collideBoundingBox(this, new Vec3(delta.x, step, delta.z), box, level, entities);
            Vec3 down = collideBoundingBox(this, new Vec3(0.0, -(up.y - delta.y), 0.0), box.move(up.x, up.y, up.z), level, entities);
            Vec3 stepped = up.add(down);
            if (stepped.horizontalDistanceSqr() > moved.horizontalDistanceSqr() + 1.0E-7) {
                return stepped;
            }
        }
        return moved;
    }

    /** The given colliders plus the collision shapes of the level's blocks in the box. */
    private static List<net.minecraft.world.phys.shapes.VoxelShape> collectCollidersIgnoringWorldBorder(Entity entity, Level level,
            List<net.minecraft.world.phys.shapes.VoxelShape> entityColliders, AABB box) {
        // Unlike Minecraft's collider collection, no world border shape is added near the border,
        // so the border never stops movement in this stub.
        List<net.minecraft.world.phys.shapes.VoxelShape> out = new ArrayList<>(entityColliders);
        for (net.minecraft.world.phys.shapes.VoxelShape shape : level.getBlockCollisions(entity, box)) {
            out.add(shape);
        }
        return out;
    }

    /** Lets the blocks passed since the last tick (or the ones it is in, after a jump) act on this entity. */
    protected void applyEffectsFromBlocks() {
        if (noPhysics || isRemoved() || level == null) {
            return;
        }
        Vec3 from = new Vec3(xo, yo, zo);
        if (from.distanceToSqr(position()) > 64.0 * 64.0) {
            from = position();
        }
        checkInsideBlocks(from, position(), new InsideBlockEffectApplier.StepBasedCollector(), new it.unimi.dsi.fastutil.longs.LongOpenHashSet(), 16);
    }

    /** Runs the blocks the box passes from one position to another through their entityInside. */
    private int checkInsideBlocks(Vec3 from, Vec3 to, InsideBlockEffectApplier.StepBasedCollector collector,
                                  it.unimi.dsi.fastutil.longs.LongSet visited, int maxSteps) {
        AABB box = makeBoundingBox(to).deflate(1.0E-5);
        int[] count = {0};
        net.minecraft.world.level.BlockGetter.forEachBlockIntersectedBetween(from, to, box, (pos, step) -> {
            if (!isAlive() || !visited.add(pos.asLong())) {
                return isAlive();
            }
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
            if (!state.isAir()) {
                state.entityInside(level, pos, this, collector, true);
                count[0]++;
            }
            return count[0] < maxSteps * 64;
        });
        return count[0];
    }

    public AABB getFluidInteractionBox() {
        return getBoundingBox().deflate(0.001);
    }

    public boolean isFree(AABB box) {
        return level.noCollision(this, box) && !level.containsAnyLiquid(box);
    }

    /** Whether a pick (a look) that starts inside this entity's box finds it. */
    public boolean canBePickedFromInside() {
        return true;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public void resetFallDistance() {
        fallDistance = 0.0;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public final double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    protected void applyGravity() {
        double g = getGravity();
        if (g != 0.0) {
            setDeltaMovement(deltaMovement.add(0.0, -g, 0.0));
        }
    }

    public float maxUpStep() {
        return 0.0F;
    }

    public MoveSimulationType getMoveSimulationType() {
        return MoveSimulationType.NONE;
    }

    // --- dimensions and box

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    protected AABB makeBoundingBox(Vec3 pos) {
        return getDimensionsForBox().makeBoundingBox(pos);
    }

    private EntityDimensions getDimensionsForBox() {
        return dimensions == null ? type.getDimensions() : dimensions;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public void refreshDimensions() {
        this.dimensions = getDimensions(getPose());
        this.bb = makeBoundingBox(position);
    }

    public float getBbWidth() {
        return getDimensionsForBox().width();
    }

    public float getBbHeight() {
        return getDimensionsForBox().height();
    }

    public float getEyeHeight() {
        return getDimensionsForBox().eyeHeight();
    }

    public double getEyeY() {
        return getY() + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        Vec3 p = getPosition(partialTick);
        return new Vec3(p.x, p.y + getEyeHeight(), p.z);
    }

    public Vec3 getLightProbePosition(float partialTick) {
        return getEyePosition(partialTick);
    }

    public Pose getPose() {
        return entityData.get(DATA_POSE);
    }

    public void setPose(Pose pose) {
        entityData.set(DATA_POSE, pose);
    }

    // --- distances

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // --- flags

    public boolean isSpectator() {
        return false;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean hasGlowingTag() {
        return glowingTag;
    }

    public void setGlowingTag(boolean glowing) {
        this.glowingTag = glowing;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    /**
     * Reads the shift key here, while Minecraft checks for the crouching pose.
     */
    public boolean isCrouching() {
        return shiftKeyDown;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public boolean isInLava() {
        return wasInLava;
    }

    public boolean isUnderWater() {
        return isEyeInFluid(net.minecraft.tags.FluidTags.WATER);
    }

    public boolean isInLiquid() {
        return wasTouchingWater || wasInLava;
    }

    public boolean isInWaterOrRain() {
        return wasTouchingWater || level.isRainingAt(blockPosition()) || level.isRainingAt(BlockPos.containing(getX(), getBoundingBox().maxY, getZ()));
    }

    /** Reads water and lava from the fluids the box touches. */
    protected void updateFluidState() {
        // Any water or lava in a block the box overlaps counts, whatever the fluid's surface
        // height, and flowing fluid never pushes the entity; Minecraft compares the fluid height
        // with the box and applies the current.
        boolean water = false;
        boolean lava = false;
        AABB box = getFluidInteractionBox();
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y <= (int) Math.floor(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ); z++) {
                    net.minecraft.world.level.material.FluidState fluid = level.getFluidState(new BlockPos(x, y, z));
                    water |= fluid.is(net.minecraft.tags.FluidTags.WATER);
                    lava |= fluid.is(net.minecraft.tags.FluidTags.LAVA);
                }
            }
        }
        wasTouchingWater = water;
        wasInLava = lava;
    }

    public boolean isEyeInFluid(TagKey<net.minecraft.world.level.material.Fluid> tag) {
        return level.getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).is(tag);
    }

    public boolean isAlliedTo(Entity other) {
        net.minecraft.world.scores.PlayerTeam team = getTeam();
        return team != null && team.isAlliedTo(other.getTeam());
    }

    public net.minecraft.world.scores.PlayerTeam getTeam() {
        return level.getScoreboard().getPlayersTeam(getScoreboardName());
    }

    public int getTeamColor() {
        net.minecraft.world.scores.PlayerTeam team = getTeam();
        return team == null || team.getColor().isEmpty() ? 0xFFFFFF : team.getColor().get().rgb();
    }

    /**
     * Any non-air block at eye height counts here, while Minecraft checks an eye-level box against
     * blocks that suffocate.
     */
    public boolean isInWall() {
        return !noPhysics && !level.getBlockState(BlockPos.containing(getX(), getEyeY(), getZ())).isAir();
    }

    // --- fire and air

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks) {
            remainingFireTicks = ticks;
        }
    }

    public void igniteForSeconds(float seconds) {
        igniteForTicks((int) (seconds * 20.0F));
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public boolean isOnFire() {
        return !fireImmune() && remainingFireTicks > 0;
    }

    public boolean displayFireAnimation() {
        return isOnFire();
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int air) {
        this.airSupply = air;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    // --- names and tags

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    /**
     * Returns the bare name, while Minecraft decorates it with the team's prefix, suffix and
     * colour, a hover event and a click insertion.
     */
    public Component getDisplayName() {
        return getName();
    }

    public String getPlainTextName() {
        return getName().getString();
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean shouldShowName() {
        return customNameVisible && hasCustomName();
    }

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    // --- riding

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false, true);
    }

    /**
     * Minecraft refuses a vehicle that already rides on this entity, directly or further down, but
     * this stub makes no such loop check, and sendEvent is never read.
     */
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        if (vehicle == this.vehicle || vehicle == this) {
            return false;
        }
        if (!force && !vehicle.canAddPassenger(this)) {
            return false;
        }
        if (isPassenger()) {
            stopRiding();
        }
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (Entity p : new ArrayList<>(passengers)) {
            p.stopRiding();
        }
    }

    protected void addPassenger(Entity passenger) {
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        passengers.remove(passenger);
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    protected boolean couldAcceptPassenger() {
        return true;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public boolean hasPassenger(Entity e) {
        return passengers.contains(e);
    }

    public Stream<Entity> getIndirectPassengersStream() {
        return passengers.stream().flatMap(p -> Stream.concat(Stream.of(p), p.getIndirectPassengersStream()));
    }

    public Iterable<Entity> getIndirectPassengers() {
        return getIndirectPassengersStream().toList();
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(ServerLevel level, net.minecraft.world.item.ItemStack stack, float yOffset) {
        if (stack.isEmpty()) {
            return null;
        }
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        (level).addFreshEntity(item);
        return item;
    }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) {
            e = e.vehicle;
        }
        return e;
    }

    /** Whether one player, and only one, rides on this (directly or on another passenger). */
    public boolean hasExactlyOnePlayerPassenger() {
        return getIndirectPassengersStream().filter(p -> p instanceof net.minecraft.world.entity.player.Player).count() == 1;
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return getRootVehicle() == other.getRootVehicle();
    }

    public LivingEntity getControllingPassenger() {
        return null;
    }

    public void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    protected void positionRider(Entity passenger, MoveFunction move) {
        Vec3 at = getPassengerRidingPosition(passenger);
        move.accept(passenger, at.x, at.y, at.z);
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        Vec3 off = getPassengerAttachmentPoint(passenger, getDimensionsForBox(), 1.0F);
        return position().add(off);
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return new Vec3(0.0, dimensions.height() * scale, 0.0);
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) {
            vehicle.positionRider(this);
        }
    }

    // --- life cycle

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        applyEffectsFromBlocks();
        xOld = xo = getX();
        yOld = yo = getY();
        zOld = zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
        updateFluidState();
        // Lava only sets the entity alight here; in Minecraft lava also deals its own damage each
        // tick and halves the fall distance.
        if (wasInLava && !fireImmune()) {
            igniteForSeconds(15.0F);
        }
        if (wasTouchingWater) {
            clearFire();
            resetFallDistance();
        }
        if (remainingFireTicks > 0) {
            if (fireImmune()) {
                remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            } else {
                // Burning hurts once a second.
                if (remainingFireTicks % 20 == 0 && level() instanceof ServerLevel sl) {
                    hurtServer(sl, damageSources().onFire(), 1.0F);
                }
                remainingFireTicks--;
            }
        }
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void onRemoval(RemovalReason reason) {
    }

    public final void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        if (removalReason.shouldDestroy()) {
            stopRiding();
        }
        ejectPassengers();
        levelCallback.onRemove(reason);
        levelCallback = net.minecraft.world.level.entity.EntityInLevelCallback.NULL;
        onRemoval(reason);
    }

    public void unsetRemoved() {
        removalReason = null;
    }

    public boolean isLocalInstanceAuthoritative() {
        return !level.isClientSide();
    }

    public boolean savesToDisk() {
        return type.canSerialize();
    }

    /**
     * Minecraft also refuses to save a vehicle carrying exactly one player (see
     * hasExactlyOnePlayerPassenger); this stub saves it.
     */
    public boolean shouldBeSaved() {
        return (removalReason == null || removalReason.shouldSave()) && !isPassenger() && savesToDisk();
    }

    /** Whether a camera at the given point is near enough to draw this entity. */
    public boolean shouldRender(double camX, double camY, double camZ) {
        double dx = getX() - camX;
        double dy = getY() - camY;
        double dz = getZ() - camZ;
        return shouldRenderAtSqrDistance(dx * dx + dy * dy + dz * dz);
    }

    /**
     * The view scale and a NaN box size are not taken into account here; Minecraft multiplies the
     * distance by the view scale and treats a NaN size as 1.
     */
    public boolean shouldRenderAtSqrDistance(double distSqr) {
        double d = getBoundingBox().getSize() * 64.0;
        return distSqr < d * d;
    }

    public void handleEntityEvent(byte id) {
    }

    public boolean broadcastToPlayer(ServerPlayer player) {
        return true;
    }

    protected InterpolationHandler createInterpolationHandler() {
        return null;
    }

    // --- damage and interaction

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isInvulnerableToBase(source);
    }

    protected final boolean isInvulnerableToBase(DamageSource source) {
        return isRemoved() || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !source.isCreativePlayer() || source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE) && fireImmune();
    }

    public boolean isAttackable() {
        return true;
    }

    public boolean skipAttackInteraction(Entity attacker) {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public float getPickRadius() {
        return 0.0F;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPushedByFluid() {
        return true;
    }

    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return isAlive() && isPickable();
    }

    public boolean isIgnoringBlockTriggers() {
        return false;
    }

    public boolean ignoreExplosion(Explosion explosion) {
        return false;
    }

    public boolean canUsePortal(boolean allowPassengers) {
        return (allowPassengers || !isPassenger()) && isAlive();
    }

    public boolean canTeleport(Level from, Level to) {
        return true;
    }

    public void thunderHit(ServerLevel level, LightningBolt bolt) {
        igniteForSeconds(8.0F);
        hurtServer(level, damageSources().lightningBolt(), 5.0F);
    }

    public void playerTouch(Player player) {
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return InteractionResult.PASS;
    }

    public ItemStack getPickResult() {
        return null;
    }

    public PushReaction getPistonPushReaction() {
        return PushReaction.NORMAL;
    }

    protected void playStepSound(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.world.level.block.SoundType sound = state.getSoundType();
        playSound(sound.getStepSound(), sound.getVolume() * 0.15F, sound.getPitch());
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!silent) {
            level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
        }
    }

    // --- saving

    public boolean save(ValueOutput output) {
        if (!shouldBeSaved()) {
            return false;
        }
        output.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(output);
        return true;
    }

    /** Saves with the type id and the riders, even while riding (unlike save). */
    public boolean saveAsPassenger(ValueOutput output) {
        if (!canSaveAsPassenger()) {
            return false;
        }
        output.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(output);
        return true;
    }

    private boolean canSaveAsPassenger() {
        return (removalReason == null || removalReason.shouldSave()) && savesToDisk();
    }

    public void saveWithoutId(ValueOutput output) {
        output.store("Pos", Vec3.CODEC, position());
        output.store("Motion", Vec3.CODEC, deltaMovement);
        output.store("Rotation", ROTATION_CODEC, List.of(yRot, xRot));
        output.putDouble("fall_distance", fallDistance);
        output.putInt("Fire", remainingFireTicks);
        output.putInt("Air", airSupply);
        output.putBoolean("OnGround", onGround);
        output.putBoolean("Invulnerable", invulnerable);
        // Saved as a string here, while Minecraft stores the UUID as an array of four ints, so
        // data written by one does not load the same UUID in the other.
        output.putString("UUID", uuid.toString());
        output.putBoolean("NoGravity", noGravity);
        output.putBoolean("Silent", silent);
        output.putBoolean("Glowing", glowingTag);
        output.putBoolean("CustomNameVisible", customNameVisible);
        if (customName != null) {
            output.store("CustomName", net.minecraft.network.chat.ComponentSerialization.CODEC, customName);
        }
        if (!tags.isEmpty()) {
            output.store("Tags", Codec.STRING.listOf(), List.copyOf(tags));
        }
        addAdditionalSaveData(output);
        if (!passengers.isEmpty()) {
            ValueOutput.ValueOutputList list = output.childrenList("Passengers");
            for (Entity p : passengers) {
                if (p.canSaveAsPassenger()) {
                    p.saveAsPassenger(list.addChild());
                }
            }
        }
    }

    public void load(ValueInput input) {
        List<Float> rotation = input.read("Rotation", ROTATION_CODEC).orElse(List.of(0.0F, 0.0F));
        snapTo(input.read("Pos", Vec3.CODEC).orElse(Vec3.ZERO), rotation.get(0), rotation.get(1));
        setDeltaMovement(input.read("Motion", Vec3.CODEC).orElse(Vec3.ZERO));
        fallDistance = input.getDoubleOr("fall_distance", 0.0);
        remainingFireTicks = input.getIntOr("Fire", 0);
        airSupply = input.getIntOr("Air", getMaxAirSupply());
        onGround = input.getBooleanOr("OnGround", false);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        String id = input.getStringOr("UUID", "");
        if (!id.isEmpty()) {
            uuid = UUID.fromString(id);
        }
        noGravity = input.getBooleanOr("NoGravity", false);
        silent = input.getBooleanOr("Silent", false);
        glowingTag = input.getBooleanOr("Glowing", false);
        customNameVisible = input.getBooleanOr("CustomNameVisible", false);
        customName = input.read("CustomName", net.minecraft.network.chat.ComponentSerialization.CODEC).orElse(null);
        tags.clear();
        tags.addAll(input.read("Tags", Codec.STRING.listOf()).orElse(List.of()));
        readAdditionalSaveData(input);
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
