// Stand-in for Minecraft's ItemModelResolver: only what this mod calls.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/** Fills an item render state from a stack. */
public class ItemModelResolver {
    /**
     * Stores stack and context only, ignoring level, owner and seed; the game resolves the model.
     */
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext,
            @Nullable Level level, @Nullable LivingEntity owner, int seed) {
        state.clear();
        if (!stack.isEmpty()) {
            state.stack = stack.copy();
            state.displayContext = displayContext;
        }
    }

    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext,
            LivingEntity entity) {
        this.updateForTopItem(state, stack, displayContext, entity.level(), entity, entity.getId());
    }
}
