// Stand-in for Minecraft's ArmedModel: only what this mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.HumanoidArm;

public interface ArmedModel<S extends EntityRenderState> {
    void translateToHand(S state, HumanoidArm arm, PoseStack poseStack);
}
