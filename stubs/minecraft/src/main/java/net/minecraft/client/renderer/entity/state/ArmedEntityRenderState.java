// Stand-in for Minecraft's ArmedEntityRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.component.SwingAnimation;
import org.jspecify.annotations.Nullable;

public class ArmedEntityRenderState extends LivingEntityRenderState {
    public HumanoidArm mainArm;
    public final ItemStackRenderState rightHandItemState = new ItemStackRenderState();
    public final ItemStackRenderState leftHandItemState = new ItemStackRenderState();
    public @Nullable SwingAnimation currentSwing;
    public float swingAnimation;
}
