// Stand-in for Minecraft's HumanoidRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.InteractionHand;

public class HumanoidRenderState extends ArmedEntityRenderState {
    public boolean isCrouching;
    public boolean isPassenger;
    public HumanoidModel.ArmPose rightArmPose = HumanoidModel.ArmPose.EMPTY;
    public HumanoidModel.ArmPose leftArmPose = HumanoidModel.ArmPose.EMPTY;
    public InteractionHand useItemHand;
}
