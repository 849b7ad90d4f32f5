// Stand-in for Minecraft's ItemEntity: only what this mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ItemEntity extends Entity implements TraceableEntity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;
    private EntityReference<Entity> thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setItem(item);
        setDeltaMovement(random.nextDouble() * 0.2 - 0.1, 0.2, random.nextDouble() * 0.2 - 0.1);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public void setDefaultPickUpDelay() {
        this.pickupDelay = 10;
    }

    public void setNoPickUpDelay() {
        this.pickupDelay = 0;
    }

    public void setThrower(Entity thrower) {
        this.thrower = EntityReference.of(thrower);
    }

    @Override
    public Entity getOwner() {
        return thrower == null ? null : thrower.getEntity(level(), Entity.class);
    }

    public static boolean areMergable(ItemStack a, ItemStack b) {
        return ItemStack.isSameItemSameComponents(a, b) && a.getCount() + b.getCount() <= a.getMaxStackSize();
    }

    public static ItemStack merge(ItemStack into, ItemStack from, int max) {
        int move = Math.min(Math.min(into.getMaxStackSize(), max) - into.getCount(), from.getCount());
        ItemStack result = into.copyWithCount(into.getCount() + move);
        from.shrink(move);
        return result;
    }

    /** Gives the stack to a touching player once the pickup delay is over. */
    @Override
    public void playerTouch(Player player) {
        // No pickup animation or stats here: Minecraft calls player.take and awards the picked-up
        // count.
        if (!level().isClientSide() && pickupDelay == 0 && !item.isEmpty() && (target == null || target.equals(player.getUUID()))) {
            int before = item.getCount();
            player.getInventory().add(item);
            if (item.isEmpty() || item.getCount() < before) {
                if (item.isEmpty()) {
                    discard();
                }
            }
        }
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) {
            pickupDelay--;
        }
        applyGravity();
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
        // Slows by a flat half on the ground; Minecraft scales horizontal speed by the block's
        // friction times 0.98 there.
        setDeltaMovement(getDeltaMovement().scale(onGround() ? 0.5 : 0.98));
        // No exception for an age of -32768 here; in Minecraft that age keeps an item from
        // despawning.
        if (++age >= 6000) {
            discard();
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Health, owner and thrower are not saved here; Minecraft saves them too.
        output.putInt("Age", age);
        output.putInt("PickupDelay", pickupDelay);
        if (!getItem().isEmpty()) {
            output.store("Item", ItemStack.CODEC, getItem());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        age = input.getIntOr("Age", 0);
        pickupDelay = input.getIntOr("PickupDelay", 0);
        input.read("Item", ItemStack.CODEC).ifPresent(this::setItem);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item, double dx, double dy, double dz) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setItem(item);
        setDeltaMovement(dx, dy, dz);
    }

    private java.util.UUID target;

    /** Only this player may pick the item up. */
    public void setTarget(java.util.UUID target) {
        this.target = target;
    }
}
