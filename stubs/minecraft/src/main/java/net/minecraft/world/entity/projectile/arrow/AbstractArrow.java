// Stand-in for Minecraft's AbstractArrow: only what this mod calls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public abstract class AbstractArrow extends Projectile {
    private static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> IN_GROUND =
        net.minecraft.network.syncher.SynchedEntityData.defineId(AbstractArrow.class, net.minecraft.network.syncher.EntityDataSerializers.BOOLEAN);
    public Pickup pickup = Pickup.DISALLOWED;
    public int shakeTime;
    private int life;
    private boolean critArrow;
    private double baseDamage = 2.0;
    private ItemStack pickupItemStack = ItemStack.EMPTY;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level,
                            ItemStack pickupItemStack, ItemStack firedFromWeapon) {
        this(type, level);
        this.pickupItemStack = pickupItemStack.copy();
        setPos(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level,
                            ItemStack pickupItemStack, ItemStack firedFromWeapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level, pickupItemStack, firedFromWeapon);
        setOwner(owner);
        // Any owner makes the arrow pickable here; Minecraft allows pickup only when the owner is
        // a player.
        this.pickup = Pickup.ALLOWED;
    }

    protected ItemStack getPickupItemStackOrigin() {
        return pickupItemStack;
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(IN_GROUND, false);
    }

    /** Synced, so a client sees a stuck arrow. */
    protected boolean isInGround() {
        return entityData.get(IN_GROUND);
    }

    protected void setInGround(boolean inGround) {
        entityData.set(IN_GROUND, inGround);
    }

    public boolean isCritArrow() {
        return critArrow;
    }

    public boolean isNoPhysics() {
        return noPhysics;
    }

    public void setNoPhysics(boolean noPhysics) {
        this.noPhysics = noPhysics;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.05;
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
            // Crit arrows get no bonus here; Minecraft adds a random extra of up to half the
            // damage plus one.
            float damage = (float) Math.ceil(Math.max(0.0, getDeltaMovement().length() * baseDamage));
            if (result.getEntity().hurtServer(sl, damageSources().arrow(this, getOwner()), damage)) {
                if (result.getEntity() instanceof LivingEntity living) {
                    living.setArrowCount(living.getArrowCount() + 1);
                }
                discard();
            }
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        setInGround(true);
        shakeTime = 7;
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    }

    @Override
    public void tick() {
        super.tick();
        if (shakeTime > 0) {
            shakeTime--;
        }
        // A stuck arrow stays put here even if its block is removed; Minecraft's then falls.
        if (isInGround()) {
            if (++life >= 1200) {
                discard();
            }
            return;
        }
        // noPhysics is ignored here, so such an arrow still collides; Minecraft's passes through
        // blocks.
        moveAndHit();
        setDeltaMovement(getDeltaMovement().scale(isInWater() ? 0.6 : 0.99));
        applyGravity();
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY;

        public static Pickup byOrdinal(int ordinal) {
            return ordinal < 0 || ordinal >= values().length ? DISALLOWED : values()[ordinal];
        }
    }
}
