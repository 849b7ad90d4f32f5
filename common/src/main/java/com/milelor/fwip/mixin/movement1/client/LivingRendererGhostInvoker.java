/*
 * Exposes a living-entity renderer's setupRotations, so other client code can apply that
 * renderer's body rotation to a pose stack from a render state, body yaw and scale.
 */
package com.milelor.fwip.mixin.movement1.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntityRenderer.class)
public interface LivingRendererGhostInvoker {

    @Invoker("setupRotations")
    void fwip$setupRotations(LivingEntityRenderState state, PoseStack poseStack, float bodyYaw, float scale);
}
