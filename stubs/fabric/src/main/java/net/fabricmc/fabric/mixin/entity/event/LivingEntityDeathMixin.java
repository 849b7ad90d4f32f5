// Stand-in for Fabric API's patch of Minecraft's LivingEntity: only what this mod calls.
package net.fabricmc.fabric.mixin.entity.event;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Asks {@link ServerLivingEntityEvents#ALLOW_DEATH} before a hurt entity dies; a refusal keeps it from dying. */
@Mixin(LivingEntity.class)
abstract class LivingEntityDeathMixin {
    @WrapOperation(method = "hurtServer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;die(Lnet/minecraft/world/damagesource/DamageSource;)V"))
    private void fabric$allowDeath(LivingEntity self, DamageSource source, Operation<Void> die,
            @Local(argsOnly = true) float amount) {
        if (ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(self, source, amount)) {
            die.call(self, source);
        }
    }
}
