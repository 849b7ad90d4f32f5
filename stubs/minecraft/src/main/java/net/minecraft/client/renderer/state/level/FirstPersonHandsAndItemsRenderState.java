// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderState: only what this mod calls.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/** The first-person hands for one frame: what each hand holds, which arm is the main one, and the light. */
public class FirstPersonHandsAndItemsRenderState {
    public ItemStack mainHandItem = ItemStack.EMPTY;
    public ItemStack offHandItem = ItemStack.EMPTY;
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public int lightCoords;
}
