package com.milelor.fwip.dart.behavior.absurd.motion;

import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.portal.PortalFrame;
import com.milelor.fwip.portal.PortalOwner;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One end of a wrong door: a plain entity whose frame and open/fade state are synced, so the
 * client can place and draw the doorway. It is never saved.
 */
public class WrongDoorEntity extends Entity implements TemporaryEntity, PortalOwner {

    /** Frame + open/fade state, all synced. */
    private static final EntityDataAccessor<Integer> DATA_KIND = SynchedEntityData.defineId(WrongDoorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Direction> DATA_NORMAL = SynchedEntityData.defineId(WrongDoorEntity.class, EntityDataSerializers.DIRECTION);
    private static final EntityDataAccessor<Direction> DATA_UP = SynchedEntityData.defineId(WrongDoorEntity.class, EntityDataSerializers.DIRECTION);
    private static final EntityDataAccessor<Integer> DATA_DESIGN = SynchedEntityData.defineId(WrongDoorEntity.class, EntityDataSerializers.INT);
    /** Stamps from {@link #stampNow} are never 0: 0 means never. */
    private static final EntityDataAccessor<Integer> DATA_OPENED = SynchedEntityData.defineId(WrongDoorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SHUT = SynchedEntityData.defineId(WrongDoorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_FADE = SynchedEntityData.defineId(WrongDoorEntity.class, EntityDataSerializers.INT);
    /** 1 on the exit end. */
    private static final EntityDataAccessor<Integer> DATA_EXIT = SynchedEntityData.defineId(WrongDoorEntity.class, EntityDataSerializers.INT);
    /** Linked entity id, or -1. */
    private static final EntityDataAccessor<Integer> DATA_LINK = SynchedEntityData.defineId(WrongDoorEntity.class, EntityDataSerializers.INT);
    /** Stamp of a scheduled fling, or 0. */
    private static final EntityDataAccessor<Integer> DATA_FLING_AT = SynchedEntityData.defineId(WrongDoorEntity.class, EntityDataSerializers.INT);

    /** ~0.6 s for the painted panel to come apart. */
    public static final int FADE_TICKS = 12;
    /** A new door does nothing for its first 0.3 s. */
    public static final int PAINT_TICKS = 6;

    /**
     * Length of the swing, in ticks.
     */
    public static final int SWING_TICKS = 4;
    /**
     * Ticks the door must have been open before anything may pass.
     */
    public static final int PASS_AFTER = 2;

    /** Age at which someone was last near; the door shuts once nobody has been near for the close delay. Server-only. */
    private int lastNear = -1000;

    private @Nullable DoorPair pair;
    private int age;

    public WrongDoorEntity(EntityType<? extends WrongDoorEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    void setFrame(DoorFrame frame, int design, boolean exit) {
        // Only Directions are synced, so the frame's vectors snap to the nearest axis, and frame()
        // rebuilds an axis-aligned frame.
        Direction n = Direction.getApproximateNearest(frame.normal());
        Direction u = Direction.getApproximateNearest(frame.up());
        entityData.set(DATA_KIND, frame.kind().ordinal());
        entityData.set(DATA_NORMAL, n);
        entityData.set(DATA_UP, u);
        entityData.set(DATA_DESIGN, design);
        entityData.set(DATA_EXIT, exit ? 1 : 0);
        setPos(frame.bottom());
        setYRot(frame.exitYaw());
        refreshDimensions();
        // The box is rebuilt after the synced values are set, because makeBoundingBox reads them
        // back through frameAt.
        setBoundingBox(makeBoundingBox(position()));
    }

    void join(DoorPair pair, int link) {
        this.pair = pair;
        setLink(link);
    }

    /** Sets the linked entity id, or -1. */
    void setLink(int entity) {
        entityData.set(DATA_LINK, entity);
    }

    public DoorFrame frame() {
        return frameAt(position());
    }

    /**
     * The synced frame, anchored at the given bottom centre.
     */
    private DoorFrame frameAt(Vec3 pos) {
        DoorFrame.Kind[] kinds = DoorFrame.Kind.values();
        // floorMod keeps the index in range for any synced int, negative or too large, so frameAt
        // never indexes past the array.
        DoorFrame.Kind kind = kinds[Math.floorMod(entityData.get(DATA_KIND), kinds.length)];
        Vec3 n = Vec3.atLowerCornerOf(entityData.get(DATA_NORMAL).getUnitVec3i());
        Vec3 u = Vec3.atLowerCornerOf(entityData.get(DATA_UP).getUnitVec3i());
        return new DoorFrame(kind, pos, n, u);
    }

    public Vec3 getLightProbePosition(float partialTicks) {
        DoorFrame f = frame();
        // Probes light 0.45 in front of the panel along its normal.
        return f.center().add(f.normal().scale(0.45));
    }

    // ---- synced state --------------------------------------------------------

    public int design() {
        return entityData.get(DATA_DESIGN);
    }

    public int openedAt() {
        return entityData.get(DATA_OPENED);
    }

    public int shutAt() {
        return entityData.get(DATA_SHUT);
    }

    public int fadeAt() {
        return entityData.get(DATA_FADE);
    }

    public boolean isExit() {
        return entityData.get(DATA_EXIT) == 1;
    }

    public int link() {
        return entityData.get(DATA_LINK);
    }

    public int flingAt() {
        return entityData.get(DATA_FLING_AT);
    }

    void scheduleFling(int stamp) {
        entityData.set(DATA_FLING_AT, stamp);
    }

    // ---- open state ----------------------------------------------------------

    public boolean isOpen() {
        int o = openedAt();
        // Both stamps start at 0, so a new door is shut. A later open gives a newer opened stamp
        // than the last shut. An open and a shut in the same tick give equal stamps and count as
        // shut.
        return o != 0 && o > shutAt();
    }

    boolean canPass() {
        // With the door opened at stamp 100 and PASS_AFTER 2, passing is allowed from stamp 102
        // on, and only once the paint delay is over and no fade has started.
        return isOpen() && fadeAt() == 0 && age >= PAINT_TICKS
                && stampNow() - openedAt() >= PASS_AFTER;
    }

    // ---- pair plumbing -------------------------------------------------------

    public @Nullable WrongDoorEntity partner() {
        if (pair == null) return null;
        // The exit end may still be null before it is painted.
        return pair.entrance == this ? pair.exit : pair.entrance;
    }

    public DoorPlaces.@Nullable Exit plannedExit() {
        return pair == null ? null : pair.plannedExit;
    }

    public @Nullable UUID target() {
        return pair == null ? null : pair.target;
    }

    public int life() {
        return pair == null ? -1 : pair.life;
    }

    @Nullable DoorPair pair() {
        return pair;
    }

    // ---- sync ----------------------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_KIND, 0);
        builder.define(DATA_NORMAL, Direction.NORTH);
        builder.define(DATA_UP, Direction.UP);
        builder.define(DATA_DESIGN, 0);
        builder.define(DATA_OPENED, 0);
        builder.define(DATA_SHUT, 0);
        builder.define(DATA_FADE, 0);
        builder.define(DATA_EXIT, 0);
        builder.define(DATA_LINK, -1);
        builder.define(DATA_FLING_AT, 0);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // The synched frame only arrives after the entity exists, so the dimensions it reported
        // at spawn were the default box: size it once we know which way the frame lies.
        if (accessor == DATA_NORMAL || accessor == DATA_UP || accessor == DATA_KIND) {
            refreshDimensions();
            setBoundingBox(makeBoundingBox(position()));
        }
    }

    // ---- footprint -----------------------------------------------------------

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return EntityDimensions.fixed(1.0f, 2.0f);
    }

    @Override
    protected AABB makeBoundingBox(Vec3 pos) {
        // Called from Entity's constructor, before the synched frame has any values: fall
        // back to the default box and let onSyncedDataUpdated fix it once it has.
        if (entityData == null) return super.makeBoundingBox(pos);
        return frameAt(pos).zone(0.08, 0.02);
    }

    // ---- behaviour -----------------------------------------------------------

    // Game time folded into a positive int; never 0.
    private int stampNow() {
        // Keeps the low 30 bits of game time and adds 1, so a stamp runs from 1 to 2^30 and is
        // never 0, which the synced fields use to mean never. Game time 2^30 folds to 0 and gives
        // stamp 1.
        return (int) (level().getGameTime() & 0x3F_FF_FF_FFL) + 1;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;

        age++;

        int fade = fadeAt();
        if (fade != 0) {
            // A fading door does nothing else. With the fade stamped at 500 it is discarded from
            // stamp 512 on.
            if (stampNow() - fade >= FADE_TICKS) discard();
            return;
        }
        if (pair == null || pair.peeled) {
            // The pair is gone: fade out.
            fadeOut();
            return;
        }
        // Only the entrance ticks the shared pair, so pair.tick runs once per game tick. It may
        // peel the pair, and then this end must stop here.
        if (pair.entrance == this) {
            pair.tick();
            if (pair.peeled) return;
        }

        // Every 10 ticks, check that a painted door's surface is still there; if not, peel the pair.
        if (age % 10 == 0 && frame().kind().painted() && !surfaceStillThere(level)) {
            pair.peel();
            return;
        }

        if (age < PAINT_TICKS) return;

        WrongDoorDart d = WrongDoorDart.get();

        if (someoneNear(level, d.openRange.d())) {
            lastNear = age;
            if (!isOpen()) {
                swingOpen();
            }
        } else if (isOpen() && age - lastNear > d.closeDelay.i()) {
            swingShut();
        }
    }

    /**
     * Whether a living entity that is not kept out by {@link DoorDash#keepsShut} is within range of the doorway,
     * measured per axis past the doorway's half extents, and no more than 0.3 behind its plane.
     */
    private boolean someoneNear(ServerLevel level, double range) {
        PortalFrame w = frame().doorway();
        // This search box is a block wider than the range; the exact distance test below decides.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, w.bounds(range + 1.0),
                en -> en.isAlive() && !en.isSpectator() && !DoorDash.keepsShut(this, en))) {
            Vec3 l = w.toLocal(e.getBoundingBox().getCenter());
            // Allows 0.3 behind the plane, so someone standing in the doorway still counts.
            if (l.z < -0.3) continue;   // behind the doorway
            double dx = Math.max(0, Math.abs(l.x) - w.halfW());
            // Half the entity's height is taken off, so a tall entity whose centre is above the
            // doorway still counts while its body reaches it. Inside the doorway's rectangle dx
            // and dy are 0, and only the distance from its plane is left.
            double dy = Math.max(0, Math.abs(l.y) - w.halfH() - e.getBbHeight() * 0.5);
            if (dx * dx + dy * dy + l.z * l.z <= range * range) return true;
        }
        return false;
    }

    /**
     * Whether the block at {@code p} has a sturdy {@code face}; unloaded blocks count as solid.
     */
    private static boolean solid(ServerLevel level, BlockPos p, Direction face) {
        // isLoaded is checked first. An unloaded block counts as solid, so a painted door is not
        // peeled only because the blocks behind it are not loaded.
        return !level.isLoaded(p) || level.getBlockState(p).isFaceSturdy(level, p, face);
    }

    /**
     * Whether the blocks behind the frame are still solid: the one block behind a trapdoor, or the two blocks
     * behind a wall door.
     */
    private boolean surfaceStillThere(ServerLevel level) {
        DoorFrame f = frame();
        Direction n = entityData.get(DATA_NORMAL);
        // The face tested is the one pointing along the normal, which is the side facing the door.
        Vec3 behind = f.center().subtract(f.normal().scale(0.5));   // half a block behind the centre
        if (f.kind().trapdoor()) {
            return solid(level, BlockPos.containing(behind), n);
        }
        // Half a block up from the bottom and half a block behind the frame is the centre of the
        // lower block behind a wall door. Adding up gives the upper block.
        Vec3 lower = f.bottom().add(f.up().scale(0.5)).subtract(f.normal().scale(0.5));
        return solid(level, BlockPos.containing(lower), n)
                && solid(level, BlockPos.containing(lower.add(f.up())), n);
    }

    void swingOpen() {
        swingOpen(false);
    }

    private void swingOpen(boolean flung) {
        if (isOpen() || fadeAt() != 0) return;

        entityData.set(DATA_OPENED, stampNow());

        // Only the entrance paints the exit, on its first opening. The opened stamp is already
        // set, so a peeled pair starts from an open door.
        if (pair != null && pair.entrance == this && pair.exit == null && pair.paintExit() == null) {
            // No exit could be painted: give up the pair.
            pair.peel();
            return;
        }
        if (flung) {
            sound(MotionSounds.DASH_FLING.get(), 0.95f + random.nextFloat() * 0.1f);
        } else {
            sound(frame().kind().trapdoor() ? MotionSounds.TRAPDOOR_OPEN.get() : MotionSounds.DOOR_OPEN.get(),
                    0.95f + random.nextFloat() * 0.1f);
        }
    }

    /** Opens at once, skipping the paint delay; a door already open only plays the fling sound. */
    void flingOpen() {
        if (fadeAt() != 0) return;
        lastNear = age;
        // Raising age past PAINT_TICKS lets the door open now and lets canPass count it as
        // painted. PASS_AFTER still applies.
        age = Math.max(age, PAINT_TICKS);
        if (!isOpen()) {
            swingOpen(true);
        } else {
            sound(MotionSounds.DASH_FLING.get(), 1.1f);
        }
    }

    void swingShut() {
        if (!isOpen()) return;
        entityData.set(DATA_SHUT, stampNow());
        sound(frame().kind().trapdoor() ? MotionSounds.TRAPDOOR_SHUT.get() : MotionSounds.DOOR_SLAM.get(), 1.0f);
    }

    /** Opens as if someone were near, without needing anyone to stand there. */
    void burstOpen() {
        lastNear = age;
        if (!isOpen()) {
            age = Math.max(age, PAINT_TICKS);
            swingOpen();
        }
    }

    /** Plays a sound at the frame's centre, if door sounds are on. */
    private void sound(SoundEvent s, float pitch) {
        if (!WrongDoorDart.get().doorSounds.on()) return;
        Vec3 c = frame().center();
        level().playSound(null, c.x, c.y, c.z, s, SoundSource.NEUTRAL, 1.0f, pitch);
    }

    void fadeOut() {
        if (fadeAt() != 0 || !(level() instanceof ServerLevel level)) return;
        if (isOpen()) {
            // The shut stamp makes isOpen false. The nonzero fade stamp then blocks swingOpen and
            // flingOpen and lets tick discard the entity after FADE_TICKS.
            entityData.set(DATA_SHUT, stampNow());
        }
        entityData.set(DATA_FADE, stampNow());
        Vec3 c = frame().center();
        level.sendParticles(MotionParticles.DOOR_PAINT.get(),
                c.x, c.y, c.z, 12, 0.35, 0.7, 0.35, 0.02);
        if (WrongDoorDart.get().doorSounds.on()) {
            level.playSound(null, c.x, c.y, c.z, MotionSounds.DOOR_FADE.get(), SoundSource.NEUTRAL, 0.8f, 1.0f);
        }
    }

    /**
     * Hands the entity's root vehicle to the pair to be moved through from this end.
     */
    boolean pass(LivingEntity e) {
        if (pair == null) return false;
        // Index 0 is the entrance end and 1 the exit end. The root vehicle is handed over so the
        // mount and its riders are moved together.
        return pair.push(pair.entrance == this ? 0 : 1, e.getRootVehicle());
    }

    @Override
    public void onRemoval(RemovalReason reason) {
        super.onRemoval(reason);
        // Unloaded or discarded: the other half must go too.
        if (pair != null && !level().isClientSide()) pair.peel();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Doors ignore damage.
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
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Drawn only within 128 blocks; the argument is a squared distance.
        return distance < 128.0 * 128.0;
    }

    @Override
    public int lifetime() {
        // Without a pair the door reports a lifetime of 1.
        return pair == null ? 1 : pair.lifetime();
    }

    /** Doors are never saved. */
    @Override
    public boolean savesToDisk() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
