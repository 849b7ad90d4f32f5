package com.milelor.fwip.mixin.portal.ip.common.collision;

import com.milelor.fwip.portal.ip.collision.PortalCollisionHandler;
import com.milelor.fwip.portal.ip.ducks.IEEntity;
import com.milelor.fwip.portal.ip.portal.Portal;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives every entity its portal collision state ({@link IEEntity}), and lets it move into a portal it touches
 * ({@link PortalCollisionHandler#collideThroughPortal}).
 */
@Mixin(Entity.class)
public abstract class MixinEntity_Collision implements IEEntity {
    @Unique
    private @Nullable PortalCollisionHandler fwip$portalCollisionHandler;

    /** Game time of the last collision with a portal. */
    @Unique
    private long fwip$lastCollidingTime = Long.MIN_VALUE;

    @Override
    public @Nullable PortalCollisionHandler ip_getPortalCollisionHandler() {
        PortalCollisionHandler handler = fwip$portalCollisionHandler;
        if (handler != null) {
            handler.update(((Entity) (Object) this).level().getGameTime());
            // An empty handler is dropped, so the getter says "none" once no portal is touched.
            if (!handler.hasCollision()) fwip$portalCollisionHandler = handler = null;
        }
        return handler;
    }

    @Override
    public void ip_notifyCollidingWithPortal(Portal portal) {
        long time = ((Entity) (Object) this).level().getGameTime();
        if (fwip$portalCollisionHandler == null) fwip$portalCollisionHandler = new PortalCollisionHandler();
        fwip$portalCollisionHandler.notifyCollidingWithPortal(portal, time);
        fwip$lastCollidingTime = time;
    }

    @Inject(method = "collide", at = @At("HEAD"), cancellable = true)
    private void fwip$collideThroughPortal(Vec3 delta, CallbackInfoReturnable<Vec3> cir) {
        Vec3 through = PortalCollisionHandler.collideThroughPortal((Entity) (Object) this, delta);
        if (through != null) cir.setReturnValue(through);
    }

    @Override
    public boolean ip_isRecentlyCollidingWithPortal() {
        // Within the last 20 ticks, one second.
        return fwip$lastCollidingTime != Long.MIN_VALUE
            && ((Entity) (Object) this).level().getGameTime() - fwip$lastCollidingTime < 20;
    }
}
