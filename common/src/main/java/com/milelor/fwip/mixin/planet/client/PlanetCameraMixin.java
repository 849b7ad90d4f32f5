package com.milelor.fwip.mixin.planet.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.milelor.fwip.client.absurd.planet.PlanetCamera;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetGravity;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Client camera adjustments for planets:
 * <ul>
 *   <li><b>Eye</b> position taken from {@link PlanetCamera#eye} while a planet is tilted.</li>
 *   <li><b>Zoom</b> distance passed through {@link PlanetCamera#zoom} while a planet is tilted.</li>
 *   <li><b>Near</b> plane (render and culling) from {@link PlanetCamera#near} while something is shrunk.</li>
 *   <li><b>Water</b> fog reported while the camera is under planet water.</li>
 * </ul>
 */
@Mixin(Camera.class)
public abstract class PlanetCameraMixin {

    @Shadow private Entity entity;
    @Shadow private float eyeHeight;
    @Shadow private float eyeHeightOld;

    /**
     * Replace the camera position with the planet eye when {@link PlanetCamera#eye} provides one; otherwise
     * the vanilla position stands.
     */
    @WrapOperation(method = "alignWithEntity(F)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/Camera;setPosition(DDD)V"),
            require = 1)
    private void fwip$planetEye(Camera camera, double x, double y, double z,
                                Operation<Void> original, @Local(argsOnly = true) float partialTicks) {
        // A camera with no entity, or no client tilt, keeps the vanilla position.
        if (PlanetGravity.clientAnyTilted && entity != null) {
            // Eye height interpolated between the previous and current tick.
            Vec3 eye = PlanetCamera.eye(entity, partialTicks, Mth.lerp(partialTicks, eyeHeightOld, eyeHeight));
            if (eye != null) {
                original.call(camera, eye.x, eye.y, eye.z);
                // Returning here keeps setPosition to exactly one call per alignment.
                return;
            }
        }
        // Reached when nothing is tilted, there is no entity, or PlanetCamera.eye gave null.
        original.call(camera, x, y, z);
    }

    /** Adjusts the third-person zoom distance that vanilla computed. */
    @ModifyExpressionValue(method = "alignWithEntity(F)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/Camera;getMaxZoom(F)F"),
            require = 1)
    private float fwip$planetZoom(float zoom) {
        // The vanilla maximum zoom is passed in. With nothing tilted it goes through unchanged.
        return PlanetGravity.clientAnyTilted ? PlanetCamera.zoom((Camera) (Object) this, zoom) : zoom;
    }

    /** The render near plane, adjusted for the camera entity while something is shrunk. */
    @WrapOperation(method = "update",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/Camera;setupPerspective(FFFFF)V"),
            require = 1)
    private void fwip$planetNear(Camera camera, float zNear, float zFar, float fov, float width, float height,
                                 Operation<Void> original) {
        // Only zNear is replaced. Far plane, fov and viewport size pass through as vanilla gave
        // them.
        original.call(camera,
                PlanetGravity.anyShrunkClient ? PlanetCamera.near(entity, zNear) : zNear,
                zFar, fov, width, height);
    }

    /** The culling near plane, adjusted the same way as the render near plane. */
    @ModifyExpressionValue(method = "createProjectionMatrixForCulling",
            at = @At(value = "CONSTANT", args = "floatValue=0.05F"),
            require = 1)
    private float fwip$planetCullNear(float zNear) {
        // Keeps culling on the same near plane as rendering. The constant must match exactly, or
        // require = 1 fails when the mixin is applied.
        return PlanetGravity.anyShrunkClient ? PlanetCamera.near(entity, zNear) : zNear;
    }

    /** Report {@link FogType#WATER} while the camera is under planet water and vanilla found no fluid. */
    @ModifyReturnValue(method = "getFluidInCamera", at = @At("RETURN"), require = 1)
    private FogType fwip$planetWater(FogType fog) {
        // Any fluid vanilla found wins. Planet water is reported only in place of NONE.
        return fog == FogType.NONE && PlanetGravity.clientAnyTilted
                && PlanetCamera.underPlanetWater((Camera) (Object) this) ? FogType.WATER : fog;
    }
}
