/*
 * Lets outside code call a LivingEntityRenderer's scale step, which applies that renderer's
 * scaling for a living render state onto the given pose stack.
 */
package com.milelor.fwip.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes {@code LivingEntityRenderer.scale}. */
@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererInvoker {

    /**
     * Callable only on a LivingEntityRenderer instance cast to this interface.
     */
    @Invoker("scale")
    void fwip$scale(LivingEntityRenderState state, PoseStack pose);
}
