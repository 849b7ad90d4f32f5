/*
 * Replaces an entity's eye position, eye height and bounding box with values computed in its
 * planet frame while a planet is tilted. Each of these hooks asks PlanetGravity.upOf for the
 * entity's "up" and falls back to vanilla when it returns null. Mouse turning is handed to
 * PlanetClientBridge while it controls the player.
 */
package com.milelor.fwip.mixin.planet;

import com.milelor.fwip.dart.behavior.absurd.planet.PlanetClientBridge;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetGravity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Places an entity's eye and bounding box in its planet frame (along its planet "up") while a planet is
 * tilted, and lets the planet bridge take over mouse turning while it controls the player.
 */
@Mixin(Entity.class)
public abstract class PlanetPlayerFrameMixin {

    /**
     * This overrides the no-argument eye position used by tick logic such as ray casts. It uses
     * the current position with no interpolation.
     */
    @Inject(method = "getEyePosition()Lnet/minecraft/world/phys/Vec3;", at = @At("HEAD"),
            cancellable = true, require = 1)
    private void fwip$planetEye(CallbackInfoReturnable<Vec3> cir) {
        // Both tilt flags are read because Entity code runs on both the client and the server.
        if (!PlanetGravity.anyTilted && !PlanetGravity.clientAnyTilted) return;
        Entity self = (Entity) (Object) this;
        Vec3 up = PlanetGravity.upOf(self);
        if (up != null) cir.setReturnValue(PlanetGravity.eye(self, up, self.getX(), self.getY(), self.getZ()));
    }

    /**
     * This is the render-time overload. It interpolates between the previous tick's position and
     * the current one before building the eye.
     */
    @Inject(method = "getEyePosition(F)Lnet/minecraft/world/phys/Vec3;", at = @At("HEAD"),
            cancellable = true, require = 1)
    private void fwip$planetEyeLerp(float partialTick, CallbackInfoReturnable<Vec3> cir) {
        if (!PlanetGravity.anyTilted && !PlanetGravity.clientAnyTilted) return;
        Entity self = (Entity) (Object) this;
        Vec3 up = PlanetGravity.upOf(self);
        // Each axis is lerped separately. For example, partialTick 0.5 with yo 64 and getY 65
        // gives y 64.5, which is then passed to PlanetGravity.eye.
        if (up != null) cir.setReturnValue(PlanetGravity.eye(self, up,
                Mth.lerp(partialTick, self.xo, self.getX()),
                Mth.lerp(partialTick, self.yo, self.getY()),
                Mth.lerp(partialTick, self.zo, self.getZ())));
    }

    /**
     * Only the vertical coordinate is returned here, so the rest of the planet eye offset is not
     * part of this value.
     */
    @Inject(method = "getEyeY", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$planetEyeY(CallbackInfoReturnable<Double> cir) {
        if (!PlanetGravity.anyTilted && !PlanetGravity.clientAnyTilted) return;
        Entity self = (Entity) (Object) this;
        Vec3 up = PlanetGravity.upOf(self);
        // The eye height is scaled by up's vertical component. With up (0,1,0) and eye height 1.62
        // the result is getY()+1.62, the same as vanilla. With a sideways up (y 0) the eye Y
        // equals the feet Y.
        if (up != null) cir.setReturnValue(self.getY() + up.y * self.getEyeHeight());
    }

    // Only replaced when "up" is noticeably off the world's vertical.
    @Inject(method = "makeBoundingBox(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/AABB;", at = @At("HEAD"),
            cancellable = true, require = 1)
    private void fwip$planetBox(Vec3 position, CallbackInfoReturnable<AABB> cir) {
        if (!PlanetGravity.anyTilted && !PlanetGravity.clientAnyTilted) return;
        Entity self = (Entity) (Object) this;
        Vec3 up = PlanetGravity.upOf(self);
        // A null up, or an up whose y is 0.999 or more, keeps the vanilla axis-aligned box.
        if (up != null && up.y < 0.999) cir.setReturnValue(PlanetGravity.box(self, up, position));
    }

    /** While the bridge controls the player, it handles mouse turning; vanilla turning is skipped if it did. */
    @Inject(method = "turn(DD)V", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$planetTurn(double dx, double dy, CallbackInfo ci) {
        // turn is only called while the bridge is controlling. Vanilla turning is cancelled only
        // when turn returns true, so a false still lets vanilla rotate the entity.
        if (PlanetClientBridge.controlling && PlanetClientBridge.turn((Entity) (Object) this, dx, dy)) {
            ci.cancel();
        }
    }
}
