package com.milelor.fwip.mixin.fightcloud;

import com.milelor.fwip.dart.behavior.absurd.fightcloud.FightCloud;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts a thrown potion that strikes a {@link FightCloud} so the cloud
 * can absorb it.
 *
 * <p>The injection is a plain {@code HEAD} cancel on {@link AbstractThrownPotion#onHit}:
 * when the cloud absorbs the potion on the server, the vanilla hit handling is
 * skipped. Hits on anything but a cloud, and potions the cloud does not
 * absorb, pass through untouched.
 */
@Mixin(AbstractThrownPotion.class)
public abstract class FightCloudPotionMixin {
    /**
     * require = 1 makes mixin application fail outright if onHit cannot be found, rather than
     * silently leaving potions unabsorbed.
     */
    @Inject(method = "onHit", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$fightCloud(HitResult hitResult, CallbackInfo ci) {
        AbstractThrownPotion self = (AbstractThrownPotion) (Object) this;
        // Order matters: absorbPotion is reached only for an entity hit on a FightCloud on the
        // server side, so it never runs client-side. When it returns false, vanilla onHit runs as
        // usual.
        if (hitResult instanceof EntityHitResult hit
                && hit.getEntity() instanceof FightCloud cloud
                && self.level() instanceof ServerLevel level
                && cloud.absorbPotion(level, self)) {
            ci.cancel();
        }
    }
}
