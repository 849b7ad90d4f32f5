// Stand-in for Forge's patch of Minecraft's Mob: a change of target.
package net.minecraftforge.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Posts LivingChangeTargetEvent in setTarget: the mob takes the listeners' target, or keeps its own if cancelled. */
@Mixin(Mob.class)
abstract class MobEventsMixin {
    @ModifyExpressionValue(method = "setTarget", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Mob;asValidTarget(Lnet/minecraft/world/entity/LivingEntity;)Lnet/minecraft/world/entity/LivingEntity;"))
    private LivingEntity forge$changeTarget(LivingEntity target) {
        Mob self = (Mob) (Object) this;
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(self, target,
                LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        return LivingChangeTargetEvent.BUS.post(event) ? self.getTarget() : event.getNewTarget();
    }
}
