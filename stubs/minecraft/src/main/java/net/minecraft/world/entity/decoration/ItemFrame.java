// Stand-in for Minecraft's ItemFrame: only what this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends HangingEntity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemFrame(Level level, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) {
        this(net.minecraft.world.entity.EntityTypes.ITEM_FRAME, level);
        this.direction = direction;
        setPos(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Pops off as the frame and the item it holds. */
    @Override
    public void dropItem(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.Entity breaker) {
        spawnAtLocation(level, new ItemStack(net.minecraft.world.item.Items.ITEM_FRAME), 0.0F);
        if (!item.isEmpty()) {
            spawnAtLocation(level, item.copy(), 0.0F);
            item = ItemStack.EMPTY;
        }
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        setItem(item, true);
    }

    /**
     * The update flag is ignored here; in Minecraft it updates comparator signals around the
     * frame's block.
     */
    public void setItem(ItemStack item, boolean update) {
        this.item = item.copyWithCount(Math.min(1, item.getCount()));
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (!item.isEmpty()) {
            output.store("Item", ItemStack.CODEC, item);
        }
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        item = input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }
}
