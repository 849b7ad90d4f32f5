// Stand-in for Minecraft's DefaultDispenseItemBehavior: only what this mod calls.
package net.minecraft.core.dispenser;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DispenserBlock;

/** Dispensing that drops one item in front of the dispenser, then plays the dispense sound. */
public class DefaultDispenseItemBehavior {
    public final ItemStack dispense(BlockSource source, ItemStack stack) {
        ItemStack result = execute(source, stack);
        playSound(source);
        return result;
    }

    /** Throws one item out of the dispenser's face; the rest stays. */
    protected ItemStack execute(BlockSource source, ItemStack stack) {
        Direction facing = source.state().getValue(DispenserBlock.FACING);
        Position at = DispenserBlock.getDispensePosition(source);
        source.level().addFreshEntity(new ItemEntity(source.level(), at.x(), at.y(), at.z(), stack.split(1),
                facing.getStepX() * 0.3D, facing.getStepY() * 0.3D + 0.2D, facing.getStepZ() * 0.3D));
        return stack;
    }

    /** The dispense click; no sound engine here, so nothing is played. */
    protected void playSound(BlockSource source) {
    }
}
