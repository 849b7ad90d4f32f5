// Stand-in for NeoForge's patch of Minecraft's Mob: a change of target.
package net.neoforged.neoforge.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Posts LivingChangeTargetEvent in setTarget; the mob takes the target the listeners leave. */
@Mixin(Mob.class)
abstract class MobEventsMixin {
    @ModifyExpressionValue(method = "setTarget", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Mob;asValidTarget(Lnet/minecraft/world/entity/LivingEntity;)Lnet/minecraft/world/entity/LivingEntity;"))
    private LivingEntity neoforge$changeTarget(LivingEntity target) {
        return NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent((Mob) (Object) this, target))
                .getNewAboutToBeSetTarget();
    }
}
