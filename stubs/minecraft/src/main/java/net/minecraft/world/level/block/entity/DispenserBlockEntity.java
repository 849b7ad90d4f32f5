// Stand-in for Minecraft's DispenserBlockEntity: only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A block entity holding a grid of item slots. */
public class DispenserBlockEntity extends BlockEntity implements Container {
    public static final BlockEntityType<DispenserBlockEntity> TYPE = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE, "minecraft:dispenser", new BlockEntityType<>(DispenserBlockEntity::new, java.util.Set.of(Blocks.DISPENSER)));

    private final net.minecraft.core.NonNullList<ItemStack> items = net.minecraft.core.NonNullList.withSize(9, ItemStack.EMPTY);

    public DispenserBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    /** One of the filled slots, each as likely; -1 when all are empty. */
    public int getRandomSlot(net.minecraft.util.RandomSource random) {
        int found = -1;
        int filled = 0;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty() && random.nextInt(++filled) == 0) found = i;
        }
        return found;
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack out = items.get(slot).split(count);
        setChanged();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack out = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return out;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        // Only checks that the block entity is not removed. Minecraft also requires it to still be
        // at its position in the level and the player to be within reach.
        return !isRemoved();
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        items.replaceAll(s -> ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        ContainerHelper.saveAllItems(output, items);
    }

    @Override
    public void clearContent() {
        items.replaceAll(s -> ItemStack.EMPTY);
    }
}
