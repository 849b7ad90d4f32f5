// Stand-in for Minecraft's ItemStackRenderState: only what this mod calls.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/** The item an item model resolved to, kept for drawing: its stack and display context. */
public class ItemStackRenderState {
    /** A flat item: one sixteenth-pixel sheet, a block wide and high. */
    private static final AABB FLAT_ITEM = new AABB(-0.5, -0.5, -1.0 / 32.0, 0.5, 0.5, 1.0 / 32.0);
    ItemStack stack = ItemStack.EMPTY;
    ItemDisplayContext displayContext = ItemDisplayContext.NONE;

    public boolean isEmpty() {
        return this.stack.isEmpty();
    }

    public void clear() {
        this.stack = ItemStack.EMPTY;
        this.displayContext = ItemDisplayContext.NONE;
    }

    public AABB getModelBoundingBox() {
        return this.isEmpty() ? new AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0) : FLAT_ITEM;
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords,
            int outlineColor) {
        if (this.isEmpty()) return;
        collector.submitItem(poseStack, this.stack, this.displayContext, lightCoords, overlayCoords, outlineColor);
    }
}
