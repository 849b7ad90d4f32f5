// Stand-in for NeoForge's patch of Minecraft's LivingEntity: the living events this mod listens to.
package net.neoforged.neoforge.mixin;

import java.util.List;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.ref.LocalDoubleRef;
import com.llamalad7.mixinextras.sugar.ref.LocalFloatRef;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Posts, on {@link NeoForge#EVENT_BUS}: LivingIncomingDamageEvent as a hurt begins (its amount is the one dealt,
 * cancelling stops the hurt), LivingDamageEvent.Post with the damage the hurt
 * took off the health (after armour and absorption, not capped at the health left), LivingKnockBackEvent before a
 * knockback (its values are the ones applied), LivingDeathEvent before a death (cancelling keeps the entity from
 * dying), LivingDropsEvent with what the death dropped before it spawns, and LivingEntityUseItemEvent's Start
 * (cancelling stops the use) and Finish.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntityEventsMixin {
    @Inject(method = "hurtServer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;isSleeping()Z", ordinal = 0), cancellable = true)
    private void neoforge$incomingDamage(ServerLevel level, DamageSource source, float amount,
            CallbackInfoReturnable<Boolean> cir, @Local(argsOnly = true) LocalFloatRef amountRef) {
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(
                new LivingIncomingDamageEvent((LivingEntity) (Object) this, source, amountRef.get()));
        if (event.isCanceled()) {
            cir.setReturnValue(false);
        } else {
            amountRef.set(event.getAmount());
        }
    }

    @WrapOperation(method = "actuallyHurt", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;setHealth(F)V"))
    private void neoforge$afterDamage(LivingEntity self, float health, Operation<Void> setHealth,
            @Local(argsOnly = true) DamageSource source) {
        float dealt = self.getHealth() - health;
        setHealth.call(self, health);
        if (dealt > 0.0F) {
            NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(self, source, dealt));
        }
    }

    @Inject(method = "knockback(DDDLnet/minecraft/world/damagesource/DamageSource;F)V", at = @At("HEAD"),
            cancellable = true)
    private void neoforge$knockBack(double strength, double x, double z, DamageSource source, float damage,
            CallbackInfo ci,
            @Local(argsOnly = true, ordinal = 0) LocalDoubleRef strengthRef,
            @Local(argsOnly = true, ordinal = 1) LocalDoubleRef xRef,
            @Local(argsOnly = true, ordinal = 2) LocalDoubleRef zRef) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(
                new LivingKnockBackEvent((LivingEntity) (Object) this, (float) strength, x, z));
        if (event.isCanceled()) {
            ci.cancel();
            return;
        }
        strengthRef.set(event.getStrength());
        xRef.set(event.getRatioX());
        zRef.set(event.getRatioZ());
    }

    @Inject(method = "die", at = @At("HEAD"), cancellable = true)
    private void neoforge$death(DamageSource source, CallbackInfo ci) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent((LivingEntity) (Object) this, source)).isCanceled()) {
            ci.cancel();
        }
    }

    @WrapOperation(method = "die", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;dropAllDeathLoot(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;)V"))
    private void neoforge$drops(LivingEntity self, ServerLevel level, DamageSource source, Operation<Void> drop) {
        CommonHooks.captureDrops(self);
        List<ItemEntity> drops;
        try {
            drop.call(self, level, source);
        } finally {
            drops = CommonHooks.releaseDrops(self);
        }
        // The drops are spawned even when a listener cancels the LivingDropsEvent, unlike
        // NeoForge, where a cancelled event spawns none of them.
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(self, source, drops));
        for (ItemEntity item : drops) {
            level.addFreshEntity(item);
        }
    }

    /** Inside the check that a use may begin, before the use is recorded. */
    @Inject(method = "startUsingItem", at = @At(value = "FIELD",
            target = "Lnet/minecraft/world/entity/LivingEntity;useItem:Lnet/minecraft/world/item/ItemStack;",
            opcode = org.objectweb.asm.Opcodes.PUTFIELD), cancellable = true)
    private void neoforge$useStart(InteractionHand hand, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // This stub hands the Start event no use duration and reads none back, unlike NeoForge,
        // where listeners can change how long the use lasts.
        if (NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(self, self.getItemInHand(hand), hand))
                .isCanceled()) {
            ci.cancel();
        }
    }

    /** The event carries the stack as it was before the item finished its use. */
    @WrapOperation(method = "completeUsingItem", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/item/ItemStack;finishUsingItem(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;)Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack neoforge$useFinish(ItemStack stack, Level level, LivingEntity self, Operation<ItemStack> finish) {
        ItemStack used = stack.copy();
        ItemStack result = finish.call(stack, level, self);
        // Whatever a listener sets as the result stack is ignored here, unlike NeoForge, where the
        // Finish event's result stack replaces what the item returned.
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(self, used));
        return result;
    }
}
