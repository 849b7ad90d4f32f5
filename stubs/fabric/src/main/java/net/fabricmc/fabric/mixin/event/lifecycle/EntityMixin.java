// Stand-in for Fabric API's patch of Minecraft's Entity: only what this mod calls.
package net.fabricmc.fabric.mixin.event.lifecycle;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityInLevelCallback;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Fires {@link ServerEntityEvents#ENTITY_UNLOAD} once an entity a server level held has left it. */
@Mixin(Entity.class)
abstract class EntityMixin {
    @Shadow
    private EntityInLevelCallback levelCallback;

    @Inject(method = "setRemoved", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/entity/EntityInLevelCallback;onRemove(Lnet/minecraft/world/entity/Entity$RemovalReason;)V",
            shift = At.Shift.AFTER))
    private void fabric$unload(Entity.RemovalReason reason, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        if (levelCallback != EntityInLevelCallback.NULL && self.level() instanceof ServerLevel level) {
            ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(self, level);
        }
    }
}
