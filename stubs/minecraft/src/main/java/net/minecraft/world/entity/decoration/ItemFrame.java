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
        this.pos = pos;
        this.direction = direction;
        setPos(pos.getX() + 0.5 - direction.getStepX() * 0.46875, pos.getY() + 0.5 - direction.getStepY() * 0.46875, pos.getZ() + 0.5 - direction.getStepZ() * 0.46875);
    }

    private net.minecraft.core.Direction direction = net.minecraft.core.Direction.SOUTH;

    @Override
    public net.minecraft.core.Direction getDirection() {
        return direction;
    }

    @Override
    public void dropItem(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.Entity breaker) {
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

    public void setItem(ItemStack item, boolean update) {
        this.item = item.copyWithCount(Math.min(1, item.getCount()));
    }
}
