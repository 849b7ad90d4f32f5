/*
 * Gives callers the camera's private position and rotation setters, and lets them overwrite its
 * culling frustum, captured frustum and initialized flag.
 */
package com.milelor.fwip.mixin.portal.sp.client;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Camera.class)
public interface CameraInvokerMixin {

    /**
     * Invokers run the camera's own private methods rather than writing its fields directly.
     */
    @Invoker("setPosition")
    void fwip$invokeSetPosition(Vec3 position);

    @Invoker("setRotation")
    void fwip$invokeSetRotation(float yRot, float xRot);

    @Accessor("cullFrustum")
    void fwip$setCullFrustum(Frustum frustum);

    @Accessor("capturedFrustum")
    void fwip$setCapturedFrustum(Frustum frustum);

    @Accessor("initialized")
    void fwip$setInitialized(boolean initialized);
}
