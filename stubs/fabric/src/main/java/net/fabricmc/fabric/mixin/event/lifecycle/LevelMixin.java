// Stand-in for Fabric API's patch of Minecraft's Level: only what this mod calls.
package net.fabricmc.fabric.mixin.event.lifecycle;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Asks {@link ServerEntityEvents#ALLOW_LOAD} before a server level adds an entity (a new one, or one read back with its
 * chunk); a refusal keeps it out.
 */
@Mixin(Level.class)
abstract class LevelMixin {
    @Inject(method = "addEntity", at = @At(value = "INVOKE",
            target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", ordinal = 0),
            cancellable = true)
    private void fabric$allowLoad(Entity entity, boolean loadedFromDisk, CallbackInfoReturnable<Boolean> cir) {
        if ((Object) this instanceof ServerLevel level
                && !ServerEntityEvents.ALLOW_LOAD.invoker().allowLoad(entity, level, null, loadedFromDisk)) {
            cir.setReturnValue(false);
        }
    }
}
