// Stand-in for Minecraft's Creeper: only what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private static final EntityDataAccessor<Integer> DATA_SWELL_DIR = SynchedEntityData.defineId(Creeper.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_IS_POWERED = SynchedEntityData.defineId(Creeper.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_IGNITED = SynchedEntityData.defineId(Creeper.class, EntityDataSerializers.BOOLEAN);
    private int oldSwell;
    private int swell;
    private int maxSwell = 30;
    private int explosionRadius = 3;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_SWELL_DIR, -1);
        builder.define(DATA_IS_POWERED, false);
        builder.define(DATA_IS_IGNITED, false);
    }

    public int getSwellDir() {
        return entityData.get(DATA_SWELL_DIR);
    }

    public void setSwellDir(int dir) {
        entityData.set(DATA_SWELL_DIR, dir);
    }

    public boolean isPowered() {
        return entityData.get(DATA_IS_POWERED);
    }

    public boolean isIgnited() {
        return entityData.get(DATA_IS_IGNITED);
    }

    public void ignite() {
        entityData.set(DATA_IS_IGNITED, true);
    }

    public float getSwelling(float partialTick) {
        return (oldSwell + (swell - oldSwell) * partialTick) / (maxSwell - 2);
    }

    /** Fuse: counts up while swelling (or ignited) and explodes at maxSwell; counts down otherwise. */
    @Override
    public void tick() {
        if (isAlive()) {
            oldSwell = swell;
            if (isIgnited()) {
                setSwellDir(1);
            }
            int dir = getSwellDir();
            // No fuse hiss plays when the count leaves zero, unlike Minecraft.
            swell = Math.max(0, swell + dir);
            if (swell >= maxSwell) {
                swell = maxSwell;
                explodeCreeper();
            }
        }
        super.tick();
    }

    /**
     * Minecraft also leaves a lingering cloud of the creeper's potion effects after the blast;
     * this stub only explodes and discards it.
     */
    private void explodeCreeper() {
        if (!level().isClientSide()) {
            float power = isPowered() ? 2.0F : 1.0F;
            level().explode(this, getX(), getY(), getZ(), explosionRadius * power, Level.ExplosionInteraction.MOB);
            discard();
        }
    }
}
