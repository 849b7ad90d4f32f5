// Stand-in for Forge's patch of Minecraft's LivingEntity: the living events this mod listens to.
package net.minecraftforge.mixin;

import java.util.List;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Posts LivingDeathEvent before a death (cancelling keeps the entity from dying), LivingDropsEvent with what the
 * death dropped before it spawns, and LivingEntityUseItemEvent's Start (cancelling stops the use) and Finish.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntityEventsMixin {
    @Inject(method = "die", at = @At("HEAD"), cancellable = true)
    private void forge$death(DamageSource source, CallbackInfo ci) {
        if (LivingDeathEvent.BUS.post(new LivingDeathEvent((LivingEntity) (Object) this, source))) {
            ci.cancel();
        }
    }

    @WrapOperation(method = "die", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;dropAllDeathLoot(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;)V"))
    private void forge$drops(LivingEntity self, ServerLevel level, DamageSource source, Operation<Void> drop) {
        ForgeHooks.captureDrops(self);
        List<ItemEntity> drops;
        try {
            drop.call(self, level, source);
        } finally {
            drops = ForgeHooks.releaseDrops(self);
        }
        LivingDropsEvent.BUS.post(new LivingDropsEvent(self, source, drops));
        for (ItemEntity item : drops) {
            level.addFreshEntity(item);
        }
    }

    /** Inside the check that a use may begin, before the use is recorded. */
    @Inject(method = "startUsingItem", at = @At(value = "FIELD",
            target = "Lnet/minecraft/world/entity/LivingEntity;useItem:Lnet/minecraft/world/item/ItemStack;",
            opcode = org.objectweb.asm.Opcodes.PUTFIELD), cancellable = true)
    private void forge$useStart(InteractionHand hand, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (LivingEntityUseItemEvent.Start.BUS.post(new LivingEntityUseItemEvent.Start(self, self.getItemInHand(hand)))) {
            ci.cancel();
        }
    }

    /** The event carries the stack as it was before the item finished its use. */
    @WrapOperation(method = "completeUsingItem", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/item/ItemStack;finishUsingItem(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;)Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack forge$useFinish(ItemStack stack, Level level, LivingEntity self, Operation<ItemStack> finish) {
        ItemStack used = stack.copy();
        ItemStack result = finish.call(stack, level, self);
        LivingEntityUseItemEvent.Finish.BUS.post(new LivingEntityUseItemEvent.Finish(self, used));
        return result;
    }
}
