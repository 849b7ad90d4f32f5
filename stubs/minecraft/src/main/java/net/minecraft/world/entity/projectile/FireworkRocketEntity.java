// Stand-in for Minecraft's FireworkRocketEntity: only what this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Projectile {
    private net.minecraft.world.entity.LivingEntity attachedToEntity;
    private int life;
    private int lifetime;
    private net.minecraft.world.item.ItemStack item = net.minecraft.world.item.ItemStack.EMPTY;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
    }

    public FireworkRocketEntity(Level level, double x, double y, double z, net.minecraft.world.item.ItemStack item) {
        this(net.minecraft.world.entity.EntityTypes.FIREWORK_ROCKET, level);
        setPos(x, y, z);
        this.item = item.copy();
        // Minecraft multiplies the 10 by the item's flight duration; here it is always 10.
        this.lifetime = 10 + random.nextInt(6) + random.nextInt(7);
        setDeltaMovement((random.nextFloat() - 0.5) * 0.002, 0.05, (random.nextFloat() - 0.5) * 0.002);
    }

    /** A rocket boosting a glider rides along with it. */
    public FireworkRocketEntity(Level level, net.minecraft.world.item.ItemStack item, net.minecraft.world.entity.LivingEntity attachedTo) {
        this(level, attachedTo.getX(), attachedTo.getY(), attachedTo.getZ(), item);
        setOwner(attachedTo);
        this.attachedToEntity = attachedTo;
    }

    private boolean isAttachedToEntity() {
        return attachedToEntity != null;
    }

    public net.minecraft.world.item.ItemStack getItem() {
        return item;
    }

    /** Climbs, speeding up, until its lifetime runs out. */
    @Override
    public void tick() {
        super.tick();
        net.minecraft.world.phys.Vec3 d = getDeltaMovement();
        setDeltaMovement(d.x * 1.15, d.y + 0.04, d.z * 1.15);
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
        // Here the rocket just vanishes, and an attached one climbs on its own; Minecraft's rocket
        // explodes, and an attached one follows its glider.
        if (++life > lifetime && !level().isClientSide()) {
            discard();
        }
    }
}
