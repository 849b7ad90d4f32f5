package com.milelor.fwip.entity;

import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartHits;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.item.DartAmmoItem;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.mixin.elemental.ArrowLifeAccessor;
import com.milelor.fwip.registry.FwipEntities;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The one projectile every dart flies as. The dart type, barbing and the look of the tip live in entity data, so all
 * 109 darts share this entity type. Flight is the dart's own: config drag in air and water, config gravity, the
 * behaviour's flight and in-block hooks, and impacts handed to {@link DartHits}.
 */
public class DartEntity extends AbstractArrow {

    private static final EntityDataAccessor<String> DATA_TYPE =
            SynchedEntityData.defineId(DartEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_BARBED =
            SynchedEntityData.defineId(DartEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_LONG_BREATH =
            SynchedEntityData.defineId(DartEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_GLOWING_TIP =
            SynchedEntityData.defineId(DartEntity.class, EntityDataSerializers.BOOLEAN);
    /** Synced, so the client predicts a block pass from the same count the server decides with. */
    private static final EntityDataAccessor<Integer> DATA_BLOCK_PASSES =
            SynchedEntityData.defineId(DartEntity.class, EntityDataSerializers.INT);

    /** Ticks a dart shakes after it lands; it cannot be picked up meanwhile. */
    private static final int SHAKE_TICKS = 7;

    /** Shot from a dispenser rather than by someone. */
    public boolean fromDispenser;
    /** Passed through a block with the Phase Dart. */
    public boolean phased;
    /** Mob bounces made by this dart (Ricochet). */
    public int bounces;

    private double damageBonus;
    /** Set once the dart is clear of the one who shot it; until then it cannot strike them. */
    private boolean leftOwner;

    public DartEntity(EntityType<? extends DartEntity> type, Level level) {
        super(type, level);
    }

    /** A dart with no shooter at a point, such as a dispenser's: it can be picked up, as a dispensed one can. */
    public DartEntity(Level level, double x, double y, double z, ItemStack pickup) {
        super(FwipEntities.DART.get(), x, y, z, level, pickup, null);
        this.pickup = Pickup.ALLOWED;
        readStack(pickup);
    }

    /** A dart shot by {@code shooter}, starting at its eyes; a player's dart can be picked up again. */
    public DartEntity(Level level, LivingEntity shooter, ItemStack pickup, @Nullable ItemStack weapon) {
        super(FwipEntities.DART.get(), shooter, level, pickup, weapon);
        this.pickup = shooter instanceof Player ? Pickup.ALLOWED : Pickup.DISALLOWED;
        readStack(pickup);
    }

    private void readStack(ItemStack stack) {
        DartType type = stack.getItem() instanceof DartAmmoItem ammo ? ammo.dartType(stack) : DartTypes.PLAIN;
        entityData.set(DATA_TYPE, type.path());
        entityData.set(DATA_BARBED, DartItem.isBarbed(stack));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_TYPE, DartTypes.PLAIN.path());
        builder.define(DATA_BARBED, false);
        builder.define(DATA_LONG_BREATH, false);
        builder.define(DATA_GLOWING_TIP, false);
        builder.define(DATA_BLOCK_PASSES, 0);
    }

    // ===== dart data =====

    public DartType dartType() {
        DartType type = DartTypes.byPath(entityData.get(DATA_TYPE));
        return type != null ? type : DartTypes.PLAIN;
    }

    public boolean isBarbed() { return entityData.get(DATA_BARBED); }

    public boolean isLongBreath() { return entityData.get(DATA_LONG_BREATH); }

    public void setLongBreath(boolean longBreath) { entityData.set(DATA_LONG_BREATH, longBreath); }

    /** Extra impact damage on top of the base damage (blowgun tier, enchantments, Long Breath). */
    public double damageBonus() { return damageBonus; }

    public void setDamageBonus(double bonus) { this.damageBonus = bonus; }

    /** Whether the tip glows (lit by dynamic lights, drawn bright). */
    public boolean glowingTip() { return entityData.get(DATA_GLOWING_TIP); }

    public void setGlowingTip(boolean glowing) { entityData.set(DATA_GLOWING_TIP, glowing); }

    /** Blocks this dart has passed or glanced off so far. */
    public int blockPasses() { return entityData.get(DATA_BLOCK_PASSES); }

    public void setBlockPasses(int passes) { entityData.set(DATA_BLOCK_PASSES, passes); }

    public boolean isInGroundPublic() { return isInGround(); }

    /** Widened from protected: behaviours copy the fired stack into what the dart leaves behind. */
    @Override
    public ItemStack getPickupItemStackOrigin() {
        return super.getPickupItemStackOrigin();
    }

    @Override
    protected double getDefaultGravity() {
        return CoreValues.Firing.GRAVITY.d();
    }

    // ===== block passes =====

    /** Moves the dart to where a block pass lets it out, with its new motion, and counts the pass. */
    public void applyBlockPass(DartBehavior.BlockPass pass) {
        setPos(pass.pos());
        setDeltaMovement(pass.motion());
        faceMotion(pass.motion());
        setBlockPasses(blockPasses() + 1);
    }

    /**
     * The client's guess at a block hit: whether the behaviour lets the dart pass, applying the pass when it does,
     * so the dart flies on without waiting for the server.
     */
    public boolean predictBlockHit(BlockHitResult hit) {
        DartBehavior.BlockPass pass = DartBehaviors.get(dartType())
                .blockPass(this, hit.getBlockPos(), hit.getDirection(), hit.getLocation());
        if (pass == null) return false;
        applyBlockPass(pass);
        return true;
    }

    /** Bounces off an entity that refused the hit: back the way it came, at a tenth of the speed. */
    public void deflectOff(Entity target) {
        setDeltaMovement(getDeltaMovement().scale(-0.1));
        setYRot(getYRot() + 180.0F);
        yRotO = getYRot();
        needsSync = true;
    }

    // ===== ticking =====

    @Override
    public void tick() {
        baseTick();
        if (shakeTime > 0) shakeTime--;
        DartBehavior behavior = DartBehaviors.get(dartType());
        if (isInGround()) {
            // The block it was stuck in is gone: it falls.
            if (level().noCollision(getBoundingBox().inflate(0.06))) {
                setInGround(false);
                ((ArrowLifeAccessor) this).fwip$setLife(0);
                setDeltaMovement(Vec3.ZERO);
            } else {
                if (!level().isClientSide()) ageInBlock();
                if (!isRemoved()) behavior.tickInBlock(this);
                return;
            }
        }
        fly();
        if (isRemoved() || isInGround()) return;
        behavior.tickFlight(this);
        if (isRemoved() || isNoPhysics()) return;
        double drag = isInWater() ? CoreValues.Firing.DRAG_WATER.d() : CoreValues.Firing.DRAG_AIR.d();
        // Drag first, then gravity.
        setDeltaMovement(getDeltaMovement().scale(drag).add(0.0, -getGravity(), 0.0));
    }

    /** One tick of motion: up to the first block or entity in the way, which then takes over. */
    private void fly() {
        Vec3 motion = getDeltaMovement();
        Vec3 from = position();
        Vec3 to = from.add(motion);
        if (isNoPhysics()) {
            setPos(to);
            faceMotion(motion);
            return;
        }
        Entity owner = getOwner();
        if (!leftOwner) leftOwner = owner == null || !owner.getBoundingBox().intersects(getBoundingBox().inflate(0.1));
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = hit.getType() != HitResult.Type.MISS ? hit.getLocation() : to;
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(level(), this, from, end,
                getBoundingBox().expandTowards(motion).inflate(1.0),
                e -> canHitEntity(e) && (leftOwner || e != owner), 0.3F);
        if (entityHit != null) hit = entityHit;

        if (hit instanceof EntityHitResult struck) {
            // Server only; the client's copy flies on until the server's outcome reaches it.
            if (level() instanceof ServerLevel server) {
                setPos(struck.getLocation());
                DartHits.onEntityHit(server, this, struck);
                return;
            }
        } else if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK) {
            hitBlock(block);
            return;
        }
        setPos(to);
        faceMotion(motion);
    }

    private void hitBlock(BlockHitResult hit) {
        BlockOutcome outcome;
        if (level() instanceof ServerLevel server) {
            outcome = DartHits.onBlockHit(server, this, hit);
        } else {
            outcome = predictBlockHit(hit) ? BlockOutcome.CONTINUE : BlockOutcome.STICK;
        }
        switch (outcome) {
            // The behaviour already moved the dart out of the block.
            case CONTINUE -> { }
            case CONSUMED, BREAK -> discard();
            case STICK_NO_PICKUP -> {
                pickup = Pickup.DISALLOWED;
                stick(hit);
            }
            case STICK -> stick(hit);
        }
    }

    /** Lodges the dart just short of where it struck, the tip in the block. */
    private void stick(BlockHitResult hit) {
        if (isRemoved()) return;
        Vec3 motion = getDeltaMovement();
        Vec3 back = motion.lengthSqr() > 1.0E-7 ? motion.normalize().scale(0.05) : Vec3.ZERO;
        faceMotion(motion);
        setPos(hit.getLocation().subtract(back));
        setDeltaMovement(Vec3.ZERO);
        setInGround(true);
        shakeTime = SHAKE_TICKS;
        if (level() instanceof ServerLevel server && !isSilent()) {
            server.playSound(null, getX(), getY(), getZ(), FwipSounds.DART_HIT_BLOCK.get(), SoundSource.NEUTRAL,
                    1.0F, 1.1F + FwipRandom.get(server).nextFloat() * 0.2F);
        }
    }

    /** The dart in a block counts its life up and goes after {@code blockDespawnTicks}. */
    private void ageInBlock() {
        ArrowLifeAccessor life = (ArrowLifeAccessor) this;
        life.fwip$setLife(life.fwip$life() + 1);
        if (life.fwip$life() >= CoreValues.Firing.DESPAWN_IN_BLOCK_TICKS.i()) discard();
    }

    private void faceMotion(Vec3 motion) {
        if (motion.lengthSqr() < 1.0E-8) return;
        setYRot((float) (Mth.atan2(motion.x, motion.z) * Mth.RAD_TO_DEG));
        setXRot((float) (Mth.atan2(motion.y, motion.horizontalDistance()) * Mth.RAD_TO_DEG));
    }

    /** A stuck dart reads its light where its shaft is, outside the block its tip is in. */
    @Override
    public Vec3 getLightProbePosition(float partialTicks) {
        return isInGround() ? getPosition(partialTicks) : super.getLightProbePosition(partialTicks);
    }

    // ===== pickup =====

    /**
     * A landed dart goes back to whoever shot it (anyone, for a dart nobody shot), or to a player with infinite
     * materials; creative-only darts are simply taken away.
     */
    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide() || !isInGround() || shakeTime > 0) return;
        Entity owner = getOwner();
        if (owner != null && owner != player && !player.hasInfiniteMaterials()) return;
        boolean taken = switch (pickup) {
            case ALLOWED -> player.getInventory().add(getPickupItemStackOrigin().copy());
            case CREATIVE_ONLY -> player.hasInfiniteMaterials();
            default -> false;
        };
        if (!taken) return;
        player.take(this, 1);
        discard();
    }

    // ===== saving =====

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putString("dart", dartType().path());
        output.putBoolean("barbed", isBarbed());
        output.putBoolean("long_breath", isLongBreath());
        output.putBoolean("glowing_tip", glowingTip());
        output.putInt("block_passes", blockPasses());
        output.putDouble("damage_bonus", damageBonus);
        output.putBoolean("from_dispenser", fromDispenser);
        output.putBoolean("phased", phased);
        output.putInt("bounces", bounces);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        entityData.set(DATA_TYPE, input.getStringOr("dart", DartTypes.PLAIN.path()));
        entityData.set(DATA_BARBED, input.getBooleanOr("barbed", false));
        setLongBreath(input.getBooleanOr("long_breath", false));
        setGlowingTip(input.getBooleanOr("glowing_tip", false));
        setBlockPasses(input.getIntOr("block_passes", 0));
        damageBonus = input.getDoubleOr("damage_bonus", 0.0);
        fromDispenser = input.getBooleanOr("from_dispenser", false);
        phased = input.getBooleanOr("phased", false);
        bounces = input.getIntOr("bounces", 0);
        leftOwner = true;
    }
}
