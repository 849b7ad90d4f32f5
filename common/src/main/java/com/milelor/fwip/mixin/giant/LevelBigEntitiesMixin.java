/*
 * Hooks both box queries of a level at their return, after vanilla has filled its result list from
 * the nearby sections, and passes that list to BigEntities.addTo. Each hook first checks
 * BigEntities.any(), so when there is no big entity the queries behave exactly as before.
 */
package com.milelor.fwip.mixin.giant;

import com.milelor.fwip.entity.BigEntities;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A big entity is found by any box query its box meets, however far from its position (the
 * sections a query reads are those near the box): {@link BigEntities#addTo} adds them.
 */
@Mixin(Level.class)
abstract class LevelBigEntitiesMixin {
    /**
     * This query returns a list, and the hook never replaces that return value. Anything addTo
     * adds therefore goes into the same list the caller gets back.
     */
    @Inject(method = "getEntities(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;)Ljava/util/List;",
            at = @At("RETURN"), require = 1)
    private void fwip$bigEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> selector,
                                  CallbackInfoReturnable<List<Entity>> cir) {
        // The double cast is how the mixin reaches the Level it is merged into. The except entity
        // and the selector are passed on unchanged with the box.
        if (BigEntities.any()) BigEntities.addTo((Level) (Object) this, except, box, selector, cir.getReturnValue());
    }

    /**
     * This query fills a list the caller supplies instead of returning one. The caller's
     * maxResults cap is passed to addTo along with that list.
     */
    @Inject(method = "getEntities(Lnet/minecraft/world/level/entity/EntityTypeTest;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;Ljava/util/List;I)V",
            at = @At("RETURN"), require = 1)
    private <T extends Entity> void fwip$bigEntitiesOfType(EntityTypeTest<Entity, T> type, AABB box,
                                                          Predicate<? super T> selector, List<? super T> output,
                                                          int maxResults, CallbackInfo ci) {
        if (BigEntities.any()) BigEntities.addTo((Level) (Object) this, type, box, selector, output, maxResults);
    }
}
