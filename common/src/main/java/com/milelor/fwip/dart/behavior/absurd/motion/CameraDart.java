package com.milelor.fwip.dart.behavior.absurd.motion;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * <b>Camera</b>: the hit creature is taken out of the world into a {@link PhotographEntity}
 * standing where it stood, turned toward the shooter. It waits in the picture, walking about
 * inside it, until its time is up, the picture is torn or it fades; then it steps back out in
 * front of the picture. A picture can be carried as a {@link PhotographItem} (the prisoners wait
 * in the {@link PhotoVault}) and hung on a wall, where prisoners wander into the pictures hung
 * beside it. A creature coming out of a turned picture stays turned for a while.
 */
public final class CameraDart extends DartBehavior {
    /** Client effect: a creature (entity A) is caught into a photograph (entity B). */
    public static final Identifier FX_CAPTURE = Fwip.id("camera_capture");
    /** Visual: how many quarter turns the creature came out turned by. */
    public static final String VISUAL_TURNED = "fwip:camera_turned";

    /** Shortest and longest pause of a prisoner between two walks, in ticks. */
    private static final int WANDER_PAUSE_MIN = 200;
    private static final int WANDER_PAUSE_SPREAD = 400;

    public final ConfigValue.Int duration = cfg.ticks("duration", 1200);

    private final ConfigSpec.Builder photoCfg = cfg.section("photographs");
    /** Side of a photograph, in blocks. */
    public final ConfigValue.Int photoSize = photoCfg.integer("photoSize", 2, 1, 4, ConfigValue.Unit.BLOCKS);
    /** Photographs one shooter may keep; past it, the oldest lets its prisoners go. */
    public final ConfigValue.Int maxPhotos = photoCfg.integer("maxPhotos", 8, 1, 256);
    /** How long a fresh photograph takes to develop. */
    public final ConfigValue.Int developTime = photoCfg.ticks("developTime", 40);

    private final ConfigSpec.Builder prisonerCfg = cfg.section("prisoners");
    /** Prisoners in hung photographs wander into the photographs beside them. */
    public final ConfigValue.Bool wanders = prisonerCfg.bool("wanders", true);
    /** Ticks a prisoner takes to walk out of one photograph into the next. */
    public final ConfigValue.Int walkTime = prisonerCfg.integer("walkTime", 20, 1, 200, ConfigValue.Unit.TICKS);
    /** How long a creature stays turned after leaving a turned photograph. */
    public final ConfigValue.Int turnedTime = prisonerCfg.ticks("turnedTime", 200);

    public final ConfigValue.Bool cameraSounds = cfg.section("feedback").bool("cameraSounds", true);

    private static @Nullable CameraDart instance;

    public CameraDart() {
        super(DartTypes.CAMERA);
        // The main effect is the "turned" state a creature keeps after a turned photograph.
        registerEffect(MobEffectCategory.NEUTRAL, 0xE8E0C8);
        instance = this;
        FwipServerHooks.onStartTracking((target, player) -> {
            if (target instanceof PhotographEntity photo) PhotographEntity.onStartTracking(photo, player);
        });
    }

    public static CameraDart get() {
        return instance != null ? instance : (CameraDart) DartBehaviors.get(DartTypes.CAMERA);
    }

    // ── The shot ───────────────────────────────────────────────────────────────────────────────

    @Override
    public void onHitEntity(DartHit hit) {
        if (hit.target() instanceof Player) {
            controlBlocked(hit);
            return;
        }
        LivingEntity target = hit.target();
        if (!canPhotograph(target)) return;
        // The dart goes into the picture with its creature, so it comes back out with it.
        StuckDarts.add(target, hit.type(), hit.barbed(), hit.pos(), hit.dir(), hit.shooter());
        photograph(hit.level(), target, hit.shooter(), hit.duration(duration.i()));
    }

    /** A photographed creature has left the world; the dart went with it. */
    @Override
    public boolean sticks(DartHit hit) {
        return !hit.target().isRemoved();
    }

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    /** The effect of this dart is the picture itself: {@code ticks} is how long it holds. */
    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity causeEntity, int ticks, int stacks) {
        if (target instanceof Player || !canPhotograph(target) || !(target.level() instanceof ServerLevel level)) return;
        photograph(level, target, causeEntity, ticks);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity entity) {
        DartDataManager.clearVisual(entity, VISUAL_TURNED);
    }

    private static boolean canPhotograph(LivingEntity target) {
        return target.isAlive() && !target.isRemoved() && !(target instanceof TemporaryEntity);
    }

    /**
     * Takes the picture: the creature is saved into a new standing photograph facing the shooter
     * and leaves the world. Null when it could not be saved.
     */
    @Nullable PhotographEntity photograph(ServerLevel level, LivingEntity target, @Nullable Entity shooter, int ticks) {
        PhotographEntity photo = AbsurdMotion.PHOTOGRAPH.get().create(level, EntitySpawnReason.TRIGGERED);
        if (photo == null) return null;
        TypedEntityData<EntityType<?>> mob = save(target);
        if (mob == null) return null;

        long now = level.getGameTime();
        RandomSource r = FwipRandom.get(level);
        Direction facing = shooter != null
                ? Direction.getApproximateNearest(shooter.getX() - target.getX(), 0.0, shooter.getZ() - target.getZ())
                : target.getDirection();
        if (!facing.getAxis().isHorizontal()) facing = Direction.NORTH;
        UUID id = UUID.randomUUID();
        Optional<UUID> owner = shooter instanceof Player p ? Optional.of(p.getUUID()) : Optional.empty();
        long releaseAt = now + Math.max(1, ticks);
        Photo.Prisoner prisoner = new Photo.Prisoner(mob, id, releaseAt, now + wanderPause(r), 0, now, 0, 0L, r.nextInt());

        Vec3 at = target.position();
        photo.snapTo(at.x, at.y, at.z, facing.toYRot(), 0.0F);
        photo.setUp(id, owner, now, releaseAt, facing, false, 0, photoSize.i(), List.of(prisoner), now);
        photo.setBackdrop(Photo.backdropAt(level, target.blockPosition()));

        // The client freezes the creature's pose into the picture before it disappears.
        FwipNetwork.INSTANCE.sendToTracking(target,
                new DartFxPayload(FX_CAPTURE, target.getId(), photo.getId(), at, Vec3.ZERO, 0));
        target.discard();

        PhotoVault vault = PhotoVault.get(level);
        vault.putEntity(id, owner, now, releaseAt, level, at, 0);
        level.addFreshEntity(photo);
        PhotoVault.loaded(id, photo);

        Vec3 c = photo.center();
        level.sendParticles(MotionParticles.CAMERA_FLASH.get(), c.x, c.y, c.z, 3, 0.4, 0.4, 0.4, 0);
        if (cameraSounds.on()) {
            level.playSound(null, c.x, c.y, c.z, MotionSounds.CAMERA_SHUTTER.get(), SoundSource.NEUTRAL, 1.0F, 1.0F);
            level.playSound(null, c.x, c.y, c.z, MotionSounds.CAMERA_DEVELOP.get(), SoundSource.NEUTRAL, 0.6F, 1.0F);
        }
        if (owner.isPresent()) keepWithinMax(level, owner.get());
        return photo;
    }

    /** Past the maximum, a shooter's oldest photographs let their prisoners go. */
    private void keepWithinMax(ServerLevel level, UUID owner) {
        PhotoVault vault = PhotoVault.get(level);
        List<PhotoVault.Entry> mine = vault.ownedBy(owner);
        for (int i = 0; i < mine.size() - maxPhotos.i(); i++) {
            UUID photo = mine.get(i).photo();
            PhotographEntity loaded = PhotoVault.loadedEntity(photo);
            if (loaded != null && loaded.level() instanceof ServerLevel l) loaded.fadeOut(l);
            else vault.expire(level.getServer(), photo);
        }
    }

    /** The creature as saved data, cut loose from riders, vehicle and leash; null if it won't save. */
    private static @Nullable TypedEntityData<EntityType<?>> save(LivingEntity target) {
        target.stopRiding();
        target.ejectPassengers();
        if (target instanceof Mob mob && mob.isLeashed()) mob.dropLeash();
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, target.registryAccess());
        target.saveWithoutId(out);
        return TypedEntityData.of(target.getType(), out.buildResult());
    }

    private static int wanderPause(RandomSource r) {
        return WANDER_PAUSE_MIN + r.nextInt(WANDER_PAUSE_SPREAD);
    }

    // ── Finding photographs ────────────────────────────────────────────────────────────────────

    /** The photograph standing or hanging nearest {@code at}, within {@code range}. */
    public static @Nullable PhotographEntity photoNear(ServerLevel level, Vec3 at, double range) {
        PhotographEntity best = null;
        double bestSq = range * range;
        for (PhotographEntity p : level.getEntitiesOfClass(PhotographEntity.class,
                new AABB(at, at).inflate(range), p -> !p.isRemoved())) {
            double d = p.position().distanceToSqr(at);
            if (d <= bestSq) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    /**
     * The photograph hung edge to edge beside {@code photo} on the same wall, {@code dir} = +1 to
     * its right or -1 to its left (as seen facing it); null if there is none.
     */
    public static @Nullable PhotographEntity neighbour(ServerLevel level, PhotographEntity photo, int dir) {
        if (!photo.hung()) return null;
        Vec3 spot = photo.position().add(photo.right().scale(photo.size() * Integer.signum(dir)));
        for (PhotographEntity p : level.getEntitiesOfClass(PhotographEntity.class,
                new AABB(spot, spot).inflate(0.5), p -> !p.isRemoved())) {
            if (p != photo && p.hung() && p.facing() == photo.facing()
                    && Math.abs(p.size() - photo.size()) < 1.0E-3 && p.position().distanceToSqr(spot) < 0.25) {
                return p;
            }
        }
        return null;
    }

    // ── Wandering ──────────────────────────────────────────────────────────────────────────────

    /** Upright or upside down: only then do a picture's side edges lead anywhere. */
    private static boolean upright(PhotographEntity photo) {
        return (photo.rotation() & 1) == 0;
    }

    /** Upside down, the picture's own left and right swap on the wall. */
    private static int flip(PhotographEntity photo) {
        return photo.rotation() == 2 ? -1 : 1;
    }

    /** A picture that can take a walker in through its side. */
    private static boolean open(@Nullable PhotographEntity p) {
        return p != null && upright(p) && p.prisoners().size() < Photo.CAPACITY;
    }

    /**
     * One step of the prisoners of a hung photograph: a prisoner whose pause is over sets off
     * toward a picture beside this one; one that has walked out for {@code walkTime} arrives there
     * (or walks back in, if that picture is gone).
     */
    public void wander(ServerLevel level, PhotographEntity photo, long now) {
        List<Photo.Prisoner> ps = photo.prisoners();
        RandomSource r = FwipRandom.get(level);
        List<Photo.Prisoner> gone = new ArrayList<>();
        boolean changed = false;
        for (int i = 0; i < ps.size(); i++) {
            Photo.Prisoner p = ps.get(i);
            if (p.leaveSide() != 0) {
                if (now - p.leavingAt() >= walkTime.i()) gone.add(p);
                continue;
            }
            if (now < p.nextWander()) continue;
            List<Integer> sides = new ArrayList<>();
            if (upright(photo)) {
                for (int side : new int[] {-1, 1}) {
                    if (open(neighbour(level, photo, side * flip(photo)))) sides.add(side);
                }
            }
            if (sides.isEmpty()) {
                photo.setPrisoner(i, p.nextWander(now + wanderPause(r)));
            } else {
                photo.setPrisoner(i, p.leaving(sides.get(r.nextInt(sides.size())), now));
                if (cameraSounds.on()) {
                    Vec3 c = photo.center();
                    level.playSound(null, c.x, c.y, c.z, MotionSounds.CAMERA_WANDER.get(), SoundSource.NEUTRAL, 0.6F,
                            0.9F + r.nextFloat() * 0.2F);
                }
            }
            changed = true;
        }
        for (Photo.Prisoner p : gone) {
            int world = p.leaveSide() * flip(photo);
            PhotographEntity next = upright(photo) ? neighbour(level, photo, world) : null;
            photo.removePrisoner(p);
            if (open(next)) {
                // It comes in through the edge that faces the picture it left.
                next.addPrisoner(p.arriving(-world * flip(next), now, now + wanderPause(r)));
                next.sync();
            } else {
                photo.addPrisoner(p.arriving(p.leaveSide(), now, now + wanderPause(r)));
            }
            changed = true;
        }
        if (changed) photo.sync();
    }

    // ── Letting go ─────────────────────────────────────────────────────────────────────────────

    /** One prisoner steps out in front of its photograph. */
    public void releaseOne(ServerLevel level, Photo.Prisoner prisoner, PhotographEntity photo, int rotation) {
        releaseOne(level, prisoner, photo, rotation, 0, 1);
    }

    /** Prisoner {@code i} of {@code n} steps out in front of its photograph, spread along it. */
    public void releaseOne(ServerLevel level, Photo.Prisoner prisoner, PhotographEntity photo, int rotation, int i, int n) {
        Vec3 spread = photo.right().scale(spreadOffset(i, n, photo.size()));
        Vec3 feet = photo.position().add(photo.normal().scale(0.8)).add(spread);
        release(level, prisoner, feet, photo.facing(), rotation, photo.center());
    }

    /**
     * Every prisoner steps out at {@code at}, in front along {@code facing} and spread across it.
     * {@code from} is the photograph they leave, when there is one.
     */
    public void releaseAll(ServerLevel level, List<Photo.Prisoner> prisoners, Vec3 at, Direction facing,
                           @Nullable PhotographEntity from, int rotation) {
        Direction out = facing.getAxis().isHorizontal() ? facing : Direction.NORTH;
        Vec3 normal = Vec3.atLowerCornerOf(out.getUnitVec3i());
        Vec3 right = normal.scale(-1).cross(new Vec3(0, 1, 0));
        float size = from != null ? from.size() : photoSize.i();
        Vec3 fx = from != null ? from.center() : at.add(0, 1, 0);
        for (int i = 0; i < prisoners.size(); i++) {
            Vec3 feet = at.add(normal.scale(0.8)).add(right.scale(spreadOffset(i, prisoners.size(), size)));
            release(level, prisoners.get(i), feet, out, rotation, fx);
        }
    }

    /** Evenly spaced across the picture's width, centred. */
    private static double spreadOffset(int i, int n, float size) {
        return n <= 1 ? 0.0 : (i - (n - 1) * 0.5) * (size / n);
    }

    /**
     * Rebuilds the creature at {@code feet}, facing out of the picture. Out of a turned picture it
     * stays turned for {@code turnedTime}.
     */
    private void release(ServerLevel level, Photo.Prisoner prisoner, Vec3 feet, Direction facing, int rotation,
                         Vec3 fx) {
        EntityType<?> type = prisoner.mob().type();
        CompoundTag tag = prisoner.mob().copyTagWithoutId();
        Entity e = EntityType.create(type, TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag),
                level, EntitySpawnReason.LOAD).orElse(null);
        if (e == null) {
            Fwip.LOGGER.warn("Fwip: a photographed {} could not be brought back", type);
            return;
        }
        e.snapTo(feet.x, feet.y, feet.z, facing.toYRot(), 0.0F);
        e.setDeltaMovement(Vec3.ZERO);
        if (!level.addFreshEntity(e)) return;
        int turn = Math.floorMod(rotation, 4);
        if (turn != 0 && e instanceof LivingEntity living && effectHolder() != null) {
            living.addEffect(new MobEffectInstance(effectHolder(), Math.max(1, turnedTime.i()), 0));
            DartDataManager.setVisual(living, VISUAL_TURNED, turn);
        }
        level.sendParticles(MotionParticles.CAMERA_FLASH.get(), fx.x, fx.y, fx.z, 1, 0.2, 0.2, 0.2, 0);
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return MotionParticles.CAMERA_FLASH.get();
    }
}
