/*
 * A Minecraft entity that holds captured mobs as a list of prisoners and frees them when their
 * timers run out, when it is damaged, or when it is removed. On the server, each tick registers
 * the entity with PhotoVault and checks whether the whole picture has expired. It then frees any
 * prisoner whose own time has come and syncs the change to clients. Every 20 ticks it reports its
 * position to the vault and, if hung, drops itself as an item when the wall behind it has gone.
 * Facing and size are synced data, and the client rebuilds the slab-shaped bounding box from them.
 * The handled flag is set by whichever exit path first deals with the prisoners, so a later
 * removal does not release them a second time.
 */
package com.milelor.fwip.dart.behavior.absurd.motion;

import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.platform.FwipNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A photograph holding captured mobs as prisoners until they are released.
 * It can hang on a wall or stand free, and syncs its state to tracking clients.
 *
 * Right-click to rotate the shot in 90-degree steps. Shift-right-click to pick
 * it up as an item. Damaging it tears it open and frees everyone inside. A hung
 * photograph whose wall is gone drops itself as an item.
 */
public class PhotographEntity extends Entity implements TemporaryEntity {
    /**
     * Facing and size decide the bounding box, so a change to either rebuilds it through
     * onSyncedDataUpdated on both server and client.
     */
    private static final EntityDataAccessor<Direction> DATA_FACING =
            SynchedEntityData.defineId(PhotographEntity.class, EntityDataSerializers.DIRECTION);
    private static final EntityDataAccessor<Boolean> DATA_HUNG =
            SynchedEntityData.defineId(PhotographEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_ROTATION =
            SynchedEntityData.defineId(PhotographEntity.class, EntityDataSerializers.INT);
    /**
     * Game time of the last quarter-turn, kept to its low 30 bits plus one, so 0 means the picture
     * has never been turned.
     */
    private static final EntityDataAccessor<Integer> DATA_TURNED =
            SynchedEntityData.defineId(PhotographEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TAKEN =
            SynchedEntityData.defineId(PhotographEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_SIZE =
            SynchedEntityData.defineId(PhotographEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_BACKDROP =
            SynchedEntityData.defineId(PhotographEntity.class, EntityDataSerializers.INT);

    /**
     * Key for every PhotoVault call; the random default lasts only until setUp or a load replaces
     * it.
     */
    private UUID photoId = UUID.randomUUID();
    private Optional<UUID> owner = Optional.empty();
    private long createdAt;
    private long releaseAt;
    /**
     * Owned by this entity; the public getter hands out a copy, and only the package-level
     * mutators below change it.
     */
    private final List<Photo.Prisoner> prisoners = new ArrayList<>();
    /**
     * Set once by fadeOut, tearOpen, toItem or fadeOutQuietly, or inside onRemoval, so the later
     * discard does not free the prisoners a second time.
     */
    private boolean handled;
    /**
     * Counts server ticks so that the vault report and the wall check run only once every 20
     * ticks.
     */
    private int checks;

    public PhotographEntity(EntityType<? extends PhotographEntity> type, Level level) {
        super(type, level);
        // The picture does not collide or move under physics.
        this.noPhysics = true;
    }

    /** Initialises the picture's identity, placement and prisoners. */
    void setUp(UUID photoId, Optional<UUID> owner, long createdAt, long releaseAt,
               Direction facing, boolean hung, int rotation, float size,
               List<Photo.Prisoner> prisoners, long takenTick) {
        this.photoId = photoId;
        this.owner = owner;
        this.createdAt = createdAt;
        this.releaseAt = releaseAt;
        this.prisoners.clear();
        this.prisoners.addAll(prisoners);
        // right() crosses the normal with straight up, which only works for a horizontal facing,
        // so UP or DOWN is stored as NORTH.
        this.entityData.set(DATA_FACING, facing.getAxis().isHorizontal() ? facing : Direction.NORTH);
        this.entityData.set(DATA_HUNG, hung);
        // floorMod keeps negative input in range: -1 becomes 3 and 5 becomes 1.
        this.entityData.set(DATA_ROTATION, Math.floorMod(rotation, 4));
        this.entityData.set(DATA_SIZE, size);
        // Stored +1 so that 0 means "not taken yet".
        this.entityData.set(DATA_TAKEN, (int) (takenTick & 0x3FFFFFFF) + 1);
        // Yaw follows the facing, and the dimensions must be refreshed before the box so that the
        // box uses the new size.
        setYRot(facing().toYRot());
        refreshDimensions();
        setBoundingBox(makeBoundingBox(position()));
    }

    public UUID photoId() { return photoId; }

    public Optional<UUID> owner() { return owner; }

    public long createdAt() { return createdAt; }

    public long releaseAt() { return releaseAt; }

    public Direction facing() { return this.entityData.get(DATA_FACING); }

    public boolean hung() { return this.entityData.get(DATA_HUNG); }

    public int rotation() { return this.entityData.get(DATA_ROTATION); }

    public int turnedAt() { return this.entityData.get(DATA_TURNED); }

    /** Non-zero once the picture has been taken. */
    public int takenAt() { return this.entityData.get(DATA_TAKEN); }

    public float size() { return this.entityData.get(DATA_SIZE); }

    /**
     * A copy, so callers cannot change the prisoner list.
     */
    public List<Photo.Prisoner> prisoners() { return List.copyOf(prisoners); }

    // ===================================================================
    //  Wall placement
    // ===================================================================

    /** The direction the picture faces, out into the room. */
    public Vec3 normal() {
        // For example, SOUTH gives (0, 0, 1).
        return Vec3.atLowerCornerOf(facing().getUnitVec3i());
    }

    /** The horizontal direction along the picture, to a viewer's right. */
    public Vec3 right() {
        // Worked: facing NORTH gives normal (0,0,-1), negated (0,0,1), crossed with up gives
        // (-1,0,0), which is west and is the right hand of a viewer looking south at it.
        return normal().scale(-1).cross(new Vec3(0, 1, 0));
    }

    /** The centre of the picture. */
    public Vec3 center() {
        // The entity position is the bottom centre of the picture, so the centre is half a size
        // above it.
        return position().add(0, size() * 0.5, 0);
    }

    /**
     * A hung picture samples light slightly out in front of it rather than
     * from inside the wall.
     */
    public Vec3 getLightProbePosition(float timeInTicks) {
        // The probe sits 0.45 blocks out along the normal.
        return hung() ? center().add(normal().scale(0.45)) : center();
    }

    // ===================================================================
    //  Synced data + geometry
    // ===================================================================

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_FACING, Direction.NORTH);
        builder.define(DATA_HUNG, false);
        builder.define(DATA_ROTATION, 0);
        builder.define(DATA_TURNED, 0);
        builder.define(DATA_TAKEN, 0);
        // 2.0 matches the fallback size in getDimensions and in readAdditionalSaveData.
        builder.define(DATA_SIZE, 2.0F);
        builder.define(DATA_BACKDROP, 0);
    }

    /** The backdrop index, 0 to 4. */
    public int backdrop() { return this.entityData.get(DATA_BACKDROP); }

    /**
     * Wraps into 0 to 4: 7 becomes 2 and -1 becomes 4.
     */
    void setBackdrop(int b) { this.entityData.set(DATA_BACKDROP, Math.floorMod(b, 5)); }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Only facing and size affect the geometry, so other keys skip the rebuild.
        if (key == DATA_FACING || key == DATA_SIZE) {
            refreshDimensions();
            setBoundingBox(makeBoundingBox(position()));
        }
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // Covers calls made before the synced data exists by falling back to the default size; the
        // box is square, size by size.
        float size = entityData == null ? 2.0F : size();
        return EntityDimensions.fixed(size, size);
    }

    @Override
    protected AABB makeBoundingBox(Vec3 position) {
        // Same guard as in getDimensions: without synced data the base box is used.
        if (entityData == null) {
            return super.makeBoundingBox(position);
        }
        // Builds a slab size wide along right(), size tall and 0.06 deep along the normal, centred
        // on the position. For size 2 facing NORTH it spans x -1..1, y 0..2 and z -0.03..0.03
        // relative to the position.
        double size = size();
        Vec3 normal = Vec3.atLowerCornerOf(facing().getUnitVec3i());
        Vec3 right = normal.scale(-1).cross(new Vec3(0, 1, 0)).scale(size * 0.5);
        Vec3 up = new Vec3(0, size, 0);
        Vec3 a = position.subtract(right).subtract(normal.scale(0.03));
        Vec3 b = position.add(right).add(up).add(normal.scale(0.03));
        return new AABB(a, b);
    }

    // ===================================================================
    //  Lifecycle
    // ===================================================================

    @Override
    public void tick() {
        super.tick();
        // All timing, release and vault logic runs only on the server.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        PhotoVault vault = PhotoVault.get(level);
        // Re-registers this instance with the vault on every server tick.
        PhotoVault.loaded(photoId, this);

        long now = level.getGameTime();

        // Time is up: every remaining prisoner is released.
        if (now >= releaseAt || vault.isExpired(photoId)) {
            fadeOut(level);
            return;
        }

        boolean changed = false;
        // The i-- after a removal makes the next prisoner, which has shifted into slot i, get
        // checked too instead of being skipped.
        for (int i = 0; i < prisoners.size(); i++) {
            Photo.Prisoner prisoner = prisoners.get(i);
            if (now >= prisoner.releaseAt()) {
                prisoners.remove(i--);
                CameraDart.get().releaseOne(level, prisoner, this, rotation());
                changed = true;
            }
        }
        if (changed) {
            // The payload is sent only when a prisoner actually left, not every tick.
            sync();
        }

        // Every 20 ticks.
        if (++checks % 20 == 0) {
            vault.seen(photoId, level, position());
            if (hung() && !wallStillThere(level)) {
                // The entity has been discarded by dropAsItem, so the tick stops here.
                dropAsItem(level);
                return;
            }
        }
        // Only hung pictures wander, and only while that option is on.
        if (hung() && CameraDart.get().wanders.on()) {
            CameraDart.get().wander(level, this, now);
        }
    }

    /** Whether the face the picture hangs from is still solid, block by block. */
    boolean wallStillThere(ServerLevel level) {
        // Rounds the size to a grid of at least one block: size 2 probes 2 by 2, and size 0.4
        // probes 1.
        int size = Math.max(1, Math.round(size()));
        Direction facing = facing();
        Vec3 across = right();
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                // Each probe sits half a block behind the picture, in the wall. For size 2, i = 0
                // and i = 1 give offsets -0.5 and +0.5 along right(), and j + 0.5 is the
                // mid-height of each row.
                Vec3 probe = position()
                        .add(across.scale(i - size * 0.5 + 0.5))
                        .add(0, j + 0.5, 0)
                        .subtract(normal().scale(0.5));
                BlockPos pos = BlockPos.containing(probe);
                // Blocks in unloaded chunks are treated as present, so only a loaded block without
                // a sturdy face on the facing side counts as missing.
                if (level.isLoaded(pos) && !level.getBlockState(pos).isFaceSturdy(level, pos, facing)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Prisoners are released, the vault forgets, and the picture fades away. */
    void fadeOut(ServerLevel level) {
        // Stops a second run, and stops a run after the entity is already gone.
        if (handled || isRemoved()) {
            return;
        }
        handled = true;
        // Copies and clears before releasing, so onRemoval, triggered by the discard below, finds
        // no prisoners left; each release gets its index and the total count.
        List<Photo.Prisoner> rest = List.copyOf(prisoners);
        prisoners.clear();
        for (int i = 0; i < rest.size(); i++) {
            CameraDart.get().releaseOne(level, rest.get(i), this, rotation(), i, rest.size());
        }
        PhotoVault.get(level).remove(photoId);
        Vec3 center = center();
        level.sendParticles(MotionParticles.CAMERA_FLASH.get(),
                center.x, center.y, center.z, 2, 0.3, 0.3, 0.3, 0);
        level.sendParticles(MotionParticles.PHOTO_SCRAP.get(),
                center.x, center.y, center.z, 6, size() * 0.3, size() * 0.3, size() * 0.3, 0.02);
        if (CameraDart.get().cameraSounds.on()) {
            level.playSound(null, center.x, center.y, center.z, MotionSounds.CAMERA_FADE.get(),
                    SoundSource.NEUTRAL, 1.0F, 1.0F);
        }
        // handled is already true, so this discard does not run onRemoval's release.
        discard();
    }

    /**
     * Marks the picture as handled and drops its prisoners without releasing
     * them, touching the vault, or playing any effects.
     */
    void fadeOutQuietly() {
        // Does not discard the entity; that is left to the caller.
        handled = true;
        prisoners.clear();
    }

    /** Torn open: everyone spills out at once and the paper scatters. */
    void tearOpen(ServerLevel level) {
        if (handled || isRemoved()) {
            return;
        }
        handled = true;
        // Same release order as fadeOut, but with more scraps, faster spread and the tear sound
        // instead of a flash.
        List<Photo.Prisoner> rest = List.copyOf(prisoners);
        prisoners.clear();
        for (int i = 0; i < rest.size(); i++) {
            CameraDart.get().releaseOne(level, rest.get(i), this, rotation(), i, rest.size());
        }
        PhotoVault.get(level).remove(photoId);
        Vec3 center = center();
        level.sendParticles(MotionParticles.PHOTO_SCRAP.get(),
                center.x, center.y, center.z, 18, size() * 0.35, size() * 0.35, size() * 0.35, 0.06);
        if (CameraDart.get().cameraSounds.on()) {
            level.playSound(null, center.x, center.y, center.z, MotionSounds.CAMERA_TEAR.get(),
                    SoundSource.NEUTRAL, 1.0F, 1.0F);
        }
        discard();
    }

    /** One quarter-turn, seen and heard by nearby clients. */
    void turn(ServerLevel level) {
        // & 3 wraps the fourth turn back to 0.
        this.entityData.set(DATA_ROTATION, (rotation() + 1) & 3);
        // Uses the same 30-bit, +1 encoding as the taken time.
        this.entityData.set(DATA_TURNED, (int) (level.getGameTime() & 0x3FFFFFFF) + 1);
        // Keep the vault's record in step.
        PhotoVault vault = PhotoVault.get(level);
        PhotoVault.Entry entry = vault.entry(photoId);
        // Only updates a record the vault already has, storing the new rotation.
        if (entry != null) {
            vault.putEntity(photoId, owner, createdAt, releaseAt, level, position(), rotation());
        }
        Vec3 center = center();
        if (CameraDart.get().cameraSounds.on()) {
            level.playSound(null, center.x, center.y, center.z, MotionSounds.CAMERA_ROTATE.get(),
                    SoundSource.PLAYERS, 1.0F, 0.9F + random.nextFloat() * 0.2F);
        }
    }

    // ===================================================================
    //  Carrying: converting to and from the item
    // ===================================================================

    /** Turns the picture into its item form; the prisoners move to the vault's item record. */
    ItemStack toItem(ServerLevel level, Vec3 carriedAt) {
        // Setting handled first makes the caller's discard skip the release in onRemoval.
        handled = true;
        // The item keeps only each prisoner's mob data for display; the full prisoner records go
        // to the vault.
        List<TypedEntityData<EntityType<?>>> looks = new ArrayList<>();
        for (Photo.Prisoner prisoner : prisoners) {
            looks.add(prisoner.mob());
        }
        ItemStack stack = new ItemStack(AbsurdMotion.PHOTOGRAPH_ITEM.get());
        stack.set(AbsurdMotion.PHOTO.get(),
                new Photo.Item(photoId, owner, createdAt, releaseAt, rotation(), looks, backdrop()));
        // The vault is handed the prisoner list before it is cleared below.
        PhotoVault.get(level).putItem(photoId, owner, createdAt, releaseAt, level,
                carriedAt, prisoners, rotation());
        prisoners.clear();
        return stack;
    }

    /** Drops the picture as an item, used when the wall behind it is gone. */
    void dropAsItem(ServerLevel level) {
        ItemStack stack = toItem(level, position());
        ItemEntity drop = new ItemEntity(level, center().x, center().y, center().z, stack);
        // Uses the normal pickup delay, unlike the overflow drop in interact, which can be picked
        // up at once.
        drop.setDefaultPickUpDelay();
        level.addFreshEntity(drop);
        discard();
    }

    // ===================================================================
    //  Mutation
    // ===================================================================

    void setPrisoner(int index, Photo.Prisoner prisoner) { prisoners.set(index, prisoner); }

    void removePrisoner(Photo.Prisoner prisoner) { prisoners.remove(prisoner); }

    void addPrisoner(Photo.Prisoner prisoner) { prisoners.add(prisoner); }

    void sync() {
        FwipNetwork.INSTANCE.sendToTracking(this, PhotoSyncPayload.of(this));
    }

    // ===================================================================
    //  Interaction
    // ===================================================================

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (!(level() instanceof ServerLevel level)) {
            // The client reports success without changing anything; the server does the work.
            return InteractionResult.SUCCESS;
        }
        if (hand != InteractionHand.MAIN_HAND) {
            // Ignoring the off hand stops one click from acting twice.
            return InteractionResult.PASS;
        }
        // Sneak-use picks the picture up; a plain use turns it.
        if (player.isSecondaryUseActive()) {
            ItemStack stack = toItem(level, player.position());
            // If the inventory is full, the item drops at the player instead.
            if (!player.getInventory().add(stack)) {
                ItemEntity drop = new ItemEntity(level, player.getX(), player.getY() + 0.5, player.getZ(), stack);
                drop.setNoPickUpDelay();
                level.addFreshEntity(drop);
            }
            if (CameraDart.get().cameraSounds.on()) {
                level.playSound(null, getX(), getY(), getZ(), MotionSounds.CAMERA_PICKUP.get(),
                        SoundSource.PLAYERS, 1.0F, 1.0F);
            }
            discard();
            return InteractionResult.SUCCESS_SERVER;
        }
        turn(level);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Any damage from a source it is not immune to tears it open, whatever the amount.
        if (isRemoved() || isInvulnerableToBase(source)) {
            return false;
        }
        tearOpen(level);
        return true;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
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
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders up to 96 blocks away; the distance given is already squared.
        return distance < 96.0 * 96.0;
    }

    @Override
    public @Nullable ItemStack getPickResult() {
        // A bare item with no photo data attached.
        return new ItemStack(AbsurdMotion.PHOTOGRAPH_ITEM.get());
    }

    /** If the picture is destroyed without being handled, whoever is inside gets out. */
    @Override
    public void onRemoval(Entity.RemovalReason reason) {
        if (level() instanceof ServerLevel level) {
            // Unregisters from the vault for any removal reason, including unloading.
            PhotoVault.unloaded(photoId, this);
            // Only a destroying removal of a picture that still holds prisoners and was not
            // already handled frees them. Unloading keeps them for the save.
            if (!handled && reason.shouldDestroy() && !prisoners.isEmpty()) {
                handled = true;
                List<Photo.Prisoner> rest = List.copyOf(prisoners);
                prisoners.clear();
                // Position, facing and rotation are captured now because the entity is gone when
                // the task runs.
                Vec3 at = position();
                Direction facing = facing();
                int rotation = rotation();
                // The release is put off by one tick.
                MotionLater.run(level, 1, () ->
                        CameraDart.get().releaseAll(level, rest, at, facing, this, rotation));
                PhotoVault.get(level).remove(photoId);
            }
        }
        super.onRemoval(reason);
    }

    // ===================================================================
    //  TemporaryEntity
    // ===================================================================

    @Override
    public int lifetime() {
        // Ticks left until the release time, at least 1: releaseAt 1000 at time 990 gives 10, and
        // an overdue picture gives 1.
        return Math.max(1, (int) (releaseAt - level().getGameTime()));
    }

    // ===================================================================
    //  Persistence + tracking
    // ===================================================================

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // A save without an id gets a fresh random one, which will not match any vault record.
        this.photoId = input.read("photo", UUIDUtil.CODEC).orElse(UUID.randomUUID());
        this.owner = input.read("owner", UUIDUtil.CODEC);
        this.createdAt = input.getLongOr("created_at", 0L);
        this.releaseAt = input.getLongOr("release_at", 0L);
        this.prisoners.clear();
        this.prisoners.addAll(input.read("prisoners", Photo.Prisoner.CODEC.listOf()).orElse(List.of()));
        this.entityData.set(DATA_FACING, input.read("facing", Direction.CODEC).orElse(Direction.NORTH));
        this.entityData.set(DATA_HUNG, input.getBooleanOr("hung", false));
        // & 3 keeps the rotation between 0 and 3.
        this.entityData.set(DATA_ROTATION, input.getIntOr("rotation", 0) & 3);
        this.entityData.set(DATA_SIZE, input.getFloatOr("size", 2.0F));
        setBackdrop(input.getIntOr("backdrop", 0));
        // Anything loaded from a save has already been taken.
        this.entityData.set(DATA_TAKEN, 1);
        refreshDimensions();
        setBoundingBox(makeBoundingBox(position()));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.store("photo", UUIDUtil.CODEC, photoId);
        owner.ifPresent(o -> output.store("owner", UUIDUtil.CODEC, o));
        output.putLong("created_at", createdAt);
        output.putLong("release_at", releaseAt);
        // An empty owner writes no key, and reading it back gives an empty Optional.
        output.store("prisoners", Photo.Prisoner.CODEC.listOf(), List.copyOf(prisoners));
        output.store("facing", Direction.CODEC, facing());
        output.putBoolean("hung", hung());
        output.putInt("rotation", rotation());
        output.putFloat("size", size());
        output.putInt("backdrop", backdrop());
    }

    /**
     * A player who starts tracking the picture gets the full state straight away.
     */
    public static void onStartTracking(PhotographEntity photo, ServerPlayer player) {
        FwipNetwork.INSTANCE.sendToPlayer(player, PhotoSyncPayload.of(photo));
    }
}
