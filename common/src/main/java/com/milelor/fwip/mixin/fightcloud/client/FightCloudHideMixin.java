package com.milelor.fwip.mixin.fightcloud.client;

import com.milelor.fwip.client.absurd.fightcloud.FightCloudClient;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hides the entities that {@link FightCloudClient#hidden} reports as hidden
 * by short-circuiting the render gate.
 *
 * <p>Returning {@code false} from {@link EntityRenderDispatcher#shouldRender}
 * for a hidden entity keeps it from being drawn without touching any entity's
 * own renderer. All other entities pass through untouched.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class FightCloudHideMixin {
    /**
     * require = 1 fails loading if shouldRender's signature no longer matches these parameters.
     */
    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true, require = 1)
    private <E extends Entity> void fwip$hideInsideFightCloud(
            E entity, Frustum culler, double camX, double camY, double camZ,
            float partialTicks, CallbackInfoReturnable<Boolean> cir
    ) {
        // Checked at HEAD, before frustum culling, so a hidden entity is dropped regardless of
        // camera position or partial tick.
        if (FightCloudClient.hidden(entity)) {
            cir.setReturnValue(false);
        }
    }
}
