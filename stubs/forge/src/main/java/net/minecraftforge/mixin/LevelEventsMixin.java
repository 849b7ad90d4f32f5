// Stand-in for Forge's patch of Minecraft's Level: an entity joining it.
package net.minecraftforge.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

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
    private void forge$joinLevel(Entity entity, boolean loadedFromDisk, CallbackInfoReturnable<Boolean> cir) {
        if (EntityJoinLevelEvent.BUS.post(new EntityJoinLevelEvent(entity, (Level) (Object) this, loadedFromDisk))) {
            cir.setReturnValue(false);
        }
    }
}
