package com.milelor.fwip.mixin.body1;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.milelor.fwip.dart.behavior.body.SilencingDart;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.monster.Enderman;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * A silenced enderman can't dodge projectiles by teleporting: with
 * {@link SilencingDart#silencedEndermenTakeProjectiles} on, a projectile hurts it as any other hit does.
 */
@Mixin(Enderman.class)
public abstract class SilencingEndermanMixin {
    // The projectile test of the hurt reads false, so the hit takes the ordinary branch.
    @WrapOperation(method = "hurtServer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/damagesource/DamageSource;is(Lnet/minecraft/tags/TagKey;)Z"), require = 1)
    private boolean fwip$silencedTakesProjectiles(DamageSource source, TagKey<DamageType> tag, Operation<Boolean> original) {
        if (tag == DamageTypeTags.IS_PROJECTILE && SilencingDart.silencedEndermenTakeProjectiles()
                && SilencingDart.isSilenced((Enderman) (Object) this)) {
            return false;
        }
        return original.call(source, tag);
    }
}
