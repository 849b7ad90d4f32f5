// Stand-in for Forge's patch of Minecraft's Level: an entity joining it.
package net.minecraftforge.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Posts EntityJoinLevelEvent before a new entity is added; cancelling keeps it out. */
@Mixin(Level.class)
abstract class LevelEventsMixin {
    @Inject(method = "addFreshEntity", at = @At(value = "INVOKE",
            target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", ordinal = 0),
            cancellable = true)
    private void forge$joinLevel(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (EntityJoinLevelEvent.BUS.post(new EntityJoinLevelEvent(entity, (Level) (Object) this, false))) {
            cir.setReturnValue(false);
        }
    }
}
