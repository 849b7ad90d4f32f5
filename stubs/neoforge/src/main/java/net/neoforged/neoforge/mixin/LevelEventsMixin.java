// Stand-in for NeoForge's patch of Minecraft's Level: an entity joining it.
package net.neoforged.neoforge.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Posts EntityJoinLevelEvent before an entity (a new one, or one read back with its chunk) is added; cancelling keeps
 * it out.
 */
@Mixin(Level.class)
abstract class LevelEventsMixin {
    @Inject(method = "addEntity", at = @At(value = "INVOKE",
            target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", ordinal = 0),
            cancellable = true)
    private void neoforge$joinLevel(Entity entity, boolean loadedFromDisk, CallbackInfoReturnable<Boolean> cir) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, (Level) (Object) this, loadedFromDisk))
                .isCanceled()) {
            cir.setReturnValue(false);
        }
    }
}
