package com.milelor.fwip.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.milelor.fwip.fabric.duck.DeathDrops;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Fabric has no drops event: the death-loot call in {@code die} runs inside {@link DeathDrops}, which
 * captures what it spawns, hands it to the shared drops cascade and then releases it.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntityDeathDropsMixin {

    @WrapOperation(method = "die",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;dropAllDeathLoot(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;)V"),
            require = 1)
    private void fwip$captureDeathDrops(LivingEntity self, ServerLevel level, DamageSource source,
                                        Operation<Void> original) {
        DeathDrops.captureAndDispatch(self, level, source, () -> original.call(self, level, source));
    }
}
