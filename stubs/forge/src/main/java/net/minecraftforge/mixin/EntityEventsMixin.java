// Stand-in for Forge's patch of Minecraft's Entity: leaving a level, and the drops a death keeps back.
package net.minecraftforge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Posts EntityLeaveLevelEvent once an entity a level held has left it; a capturing entity's drops are kept. */
@Mixin(Entity.class)
abstract class EntityEventsMixin {
    @Shadow
    private EntityInLevelCallback levelCallback;

    @Inject(method = "setRemoved", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/entity/EntityInLevelCallback;onRemove(Lnet/minecraft/world/entity/Entity$RemovalReason;)V",
            shift = At.Shift.AFTER))
    private void forge$leaveLevel(Entity.RemovalReason reason, CallbackInfo ci) {
        if (levelCallback != EntityInLevelCallback.NULL) {
            Entity self = (Entity) (Object) this;
            EntityLeaveLevelEvent.BUS.post(new EntityLeaveLevelEvent(self, self.level()));
        }
    }

    @WrapOperation(method = "spawnAtLocation", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private boolean forge$captureDrop(ServerLevel level, Entity drop, Operation<Boolean> add) {
        return ForgeHooks.captureDrop((Entity) (Object) this, (ItemEntity) drop) || add.call(level, drop);
    }
}
