/*
 * An entity that holds the two ends of a rope: either two living entities, or a fixed point and
 * one living entity. The setup methods record the ends' UUIDs and write the entity ids, anchor,
 * length and a block flag into synced data, which clients read through the getters. On the server
 * each tick passes the rope to TetherDart's tickRope and then copies dartA and dartB into synced
 * fields; on the client it only runs the static clientTick hook. Saving stores UUIDs rather than
 * entity ids, so after loading the ends stay unresolved until relink finds them by UUID.
 */
package com.milelor.fwip.dart.behavior.movement;

import com.milelor.fwip.entity.TemporaryEntity;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The physical rope of a tether, between two creatures or between a creature and a fixed anchor. The
 * rope's behaviour each server tick is driven by {@link TetherDart}.
 */
public class TetherRope extends Entity implements TemporaryEntity {
  /**
   * Runtime entity ids of the two ends, with -1 meaning no entity; ids change across reloads,
   * which is why the UUID fields exist.
   */
  private static final EntityDataAccessor<Integer> END_A = SynchedEntityData.defineId(TetherRope.class, EntityDataSerializers.INT);
  private static final EntityDataAccessor<Integer> END_B = SynchedEntityData.defineId(TetherRope.class, EntityDataSerializers.INT);
  /**
   * The anchor is kept as three floats, so a double position loses precision; it is only read as
   * an anchor when BLOCK is true.
   */
  private static final EntityDataAccessor<Float> ANCHOR_X = SynchedEntityData.defineId(TetherRope.class, EntityDataSerializers.FLOAT);
  private static final EntityDataAccessor<Float> ANCHOR_Y = SynchedEntityData.defineId(TetherRope.class, EntityDataSerializers.FLOAT);
  private static final EntityDataAccessor<Float> ANCHOR_Z = SynchedEntityData.defineId(TetherRope.class, EntityDataSerializers.FLOAT);
  private static final EntityDataAccessor<Float> LENGTH = SynchedEntityData.defineId(TetherRope.class, EntityDataSerializers.FLOAT);
  private static final EntityDataAccessor<Boolean> BLOCK = SynchedEntityData.defineId(TetherRope.class, EntityDataSerializers.BOOLEAN);

  /** Client hook run each client tick. */
  public static java.util.function.@Nullable Consumer<TetherRope> clientTick;
  /**
   * The tethered ends, tracked by UUID so they can be relinked after a reload. End A is null for a
   * block-anchored tether, whose anchor is a fixed point in space rather than an entity.
   */
  @Nullable UUID uuidA;
  @Nullable UUID uuidB;
  /** The parked dart owned by a block-anchored tether. */
  @Nullable UUID anchorDart;
  /** The dart riding each end. */
  int dartA = -1;
  /**
   * -1 means no dart; tick copies these into DART_A and DART_B after each server tick.
   */
  int dartB = -1;
  /** Who fired it. */
  @Nullable UUID shooter;
  /** Synced dart ids. */
  private static final EntityDataAccessor<Integer> DART_A = SynchedEntityData.defineId(TetherRope.class, EntityDataSerializers.INT);
  private static final EntityDataAccessor<Integer> DART_B = SynchedEntityData.defineId(TetherRope.class, EntityDataSerializers.INT);
  /**
   * life is the tick budget and lifetime() reports it minus age; neither value is advanced in this
   * class.
   */
  int life;
  int age;
  boolean taut;
  /** Consecutive ticks with a dead or missing endpoint. */
  int unlinkedTicks;

  public TetherRope(EntityType<?> type, Level level) {
    super(type, level);
    // Makes entity movement skip block collision for the rope.
    this.noPhysics = true;
  }

  /** Tether two creatures directly to each other. */
  public void setupCreatures(LivingEntity a, LivingEntity b, float length, int life, @Nullable UUID shooter) {
    // Both UUIDs are set, so relink tracks both ends and a later load reads this as a creature
    // tie; the anchor values are left as they were.
    this.uuidA = a.getUUID();
    this.uuidB = b.getUUID();
    this.entityData.set(END_A, a.getId());
    this.entityData.set(END_B, b.getId());
    this.entityData.set(BLOCK, false);
    this.entityData.set(LENGTH, length);
    this.life = life;
    this.shooter = shooter;
  }

  /** Tether a creature to a fixed world anchor (the end that stays a block). */
  public void setupBlock(Vec3 anchor, @Nullable UUID anchorDart, LivingEntity tethered, float length, int life,
      @Nullable UUID shooter) {
    // A null uuidA is what marks a block tie after a reload, because readAdditionalSaveData sets
    // BLOCK from uuidA == null.
    this.uuidA = null;
    this.uuidB = tethered.getUUID();
    this.anchorDart = anchorDart;
    // -1 makes endA() return null without asking the level.
    this.entityData.set(END_A, -1);
    this.entityData.set(END_B, tethered.getId());
    this.entityData.set(BLOCK, true);
    this.entityData.set(ANCHOR_X, (float) anchor.x);
    this.entityData.set(ANCHOR_Y, (float) anchor.y);
    this.entityData.set(ANCHOR_Z, (float) anchor.z);
    this.entityData.set(LENGTH, length);
    this.life = life;
    this.shooter = shooter;
  }

  public boolean isBlockTie() {
    return this.entityData.get(BLOCK);
  }

  public int endAId() {
    return this.entityData.get(END_A);
  }

  public int endBId() {
    return this.entityData.get(END_B);
  }

  /** The fixed anchor of a block-tied rope. */
  public Vec3 anchor() {
    return new Vec3(this.entityData.get(ANCHOR_X), this.entityData.get(ANCHOR_Y), this.entityData.get(ANCHOR_Z));
  }

  public float length() {
    return this.entityData.get(LENGTH);
  }

  public @Nullable LivingEntity endA() {
    int id = endAId();
    // The id >= 0 check covers block ties, whose A slot holds -1; endB passes its id straight to
    // the level lookup.
    return id >= 0 && this.level().getEntity(id) instanceof LivingEntity living ? living : null;
  }

  public @Nullable LivingEntity endB() {
    return this.level().getEntity(endBId()) instanceof LivingEntity living ? living : null;
  }

  /** "Size" in cubic blocks — width² × height. */
  public static double size(LivingEntity entity) {
    // Example: width 0.6 and height 1.8 give 0.6 × 0.6 × 1.8 = 0.648.
    return (double) entity.getBbWidth() * entity.getBbWidth() * entity.getBbHeight();
  }

  /**
   * Re-resolve tracked endpoints by UUID, e.g. after a save or chunk reload. Returns false if an end
   * could not be found.
   */
  boolean relink(ServerLevel level) {
    // For each end with a UUID, the current id is kept if it still resolves to a living entity
    // with that UUID; otherwise the UUID is looked up and the new id written. An end with a null
    // UUID is skipped, so a block tie's A end never fails, and an end that cannot be found keeps
    // its old id.
    boolean ok = true;
    if (this.uuidA != null) {
      LivingEntity tied = endA();
      if (tied == null || !tied.getUUID().equals(this.uuidA)) {
        if (level.getEntity(this.uuidA) instanceof LivingEntity living) {
          this.entityData.set(END_A, living.getId());
        } else {
          ok = false;
        }
      }
    }
    if (this.uuidB != null) {
      LivingEntity tied = endB();
      if (tied == null || !tied.getUUID().equals(this.uuidB)) {
        if (level.getEntity(this.uuidB) instanceof LivingEntity living) {
          this.entityData.set(END_B, living.getId());
        } else {
          ok = false;
        }
      }
    }
    return ok;
  }

  @Override
  protected void defineSynchedData(SynchedEntityData.Builder builder) {
    // -1 ids mean no end is resolved yet; LENGTH starts at 6.
    builder.define(END_A, -1);
    builder.define(END_B, -1);
    builder.define(ANCHOR_X, 0F);
    builder.define(ANCHOR_Y, 0F);
    builder.define(ANCHOR_Z, 0F);
    builder.define(LENGTH, 6F);
    builder.define(BLOCK, false);
    builder.define(DART_A, -1);
    builder.define(DART_B, -1);
  }

  @Override
  public void tick() {
    super.tick();
    // The client only runs the hook and returns before any server logic.
    if (this.level().isClientSide()) {
      // The static is read once into a local, so the null check and the call use the same value.
      Consumer<TetherRope> hook = clientTick;
      if (hook != null) {
        hook.accept(this);
      }
      return;
    }
    TetherDart manager = TetherDart.get();
    // Without a TetherDart instance nothing drives the rope, so it is removed.
    if (manager == null) {
      this.discard();
      return;
    }
    // tickRope runs before the sync below, so dart ids it changes this tick are pushed in the same
    // tick.
    manager.tickRope((ServerLevel) this.level(), this);
    // Keep the synced dart ids current.
    if (this.entityData.get(DART_A) != this.dartA) {
      this.entityData.set(DART_A, this.dartA);
    }
    if (this.entityData.get(DART_B) != this.dartB) {
      this.entityData.set(DART_B, this.dartB);
    }
  }

  public int syncedDartA() {
    return this.entityData.get(DART_A);
  }

  public int syncedDartB() {
    return this.entityData.get(DART_B);
  }

  @Override
  public int lifetime() {
    // Clamped at zero: life 300 with age 320 gives 0, not -20.
    return Math.max(0, this.life - this.age);
  }

  @Override
  protected void readAdditionalSaveData(ValueInput input) {
    this.uuidA = input.read("a", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
    this.uuidB = input.read("b", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
    this.anchorDart = input.read("anchor_dart", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
    this.shooter = input.read("shooter", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
    // Saved entity ids would be stale, so both ends are reset to unresolved and BLOCK is rebuilt
    // from whether end A had a UUID.
    this.entityData.set(END_A, -1);
    this.entityData.set(BLOCK, this.uuidA == null);
    this.entityData.set(END_B, -2); // ends stay unresolved until relinked
    this.entityData.set(ANCHOR_X, input.getFloatOr("ax", 0F));
    this.entityData.set(ANCHOR_Y, input.getFloatOr("ay", 0F));
    this.entityData.set(ANCHOR_Z, input.getFloatOr("az", 0F));
    this.entityData.set(LENGTH, input.getFloatOr("length", 6F));
    this.dartA = input.getIntOr("dart_a", -1);
    this.dartB = input.getIntOr("dart_b", -1);
    // A missing life falls back to 300 ticks and a missing age to 0.
    this.life = input.getIntOr("life", 300);
    this.age = input.getIntOr("age", 0);
  }

  @Override
  protected void addAdditionalSaveData(ValueOutput output) {
    if (this.uuidA != null) {
      output.store("a", net.minecraft.core.UUIDUtil.CODEC, this.uuidA);
    }
    if (this.uuidB != null) {
      output.store("b", net.minecraft.core.UUIDUtil.CODEC, this.uuidB);
    }
    if (this.anchorDart != null) {
      output.store("anchor_dart", net.minecraft.core.UUIDUtil.CODEC, this.anchorDart);
    }
    if (this.shooter != null) {
      output.store("shooter", net.minecraft.core.UUIDUtil.CODEC, this.shooter);
    }
    // The anchor is written for creature ties too, holding whatever the synced fields contain, 0
    // by default.
    Vec3 anchor = anchor();
    output.putFloat("ax", (float) anchor.x);
    output.putFloat("ay", (float) anchor.y);
    output.putFloat("az", (float) anchor.z);
    output.putFloat("length", length());
    output.putInt("dart_a", this.dartA);
    output.putInt("dart_b", this.dartB);
    output.putInt("life", this.life);
    output.putInt("age", this.age);
  }

  @Override
  public boolean isPickable() {
    return false;
  }

  @Override
  public boolean isAttackable() {
    return false;
  }

  @Override
  public net.minecraft.world.level.material.PushReaction getPistonPushReaction() {
    return net.minecraft.world.level.material.PushReaction.IGNORE;
  }

  @Override
  public boolean isIgnoringBlockTriggers() {
    return true;
  }

  /** Never a vehicle. */
  @Override
  protected boolean canAddPassenger(Entity passenger) {
    return false;
  }

  @Override
  protected boolean couldAcceptPassenger() {
    return false;
  }

  /** Tether ropes are never damaged. */
  @Override
  public final boolean hurtServer(ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount) {
    // Declared final and always returns false, so no damage source reaches the rope.
    return false;
  }

  public boolean shouldRenderAtSqrDistance(double distance) {
    // 4096 is 64 squared, so the rope renders only within 64 blocks.
    return distance < 4096.0D;
  }

}
