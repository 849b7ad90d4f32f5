// Stand-in for Forge's patch of Minecraft's Enderman: the teleports it makes by itself.
package net.minecraftforge.mixin;

import net.minecraft.world.entity.monster.Enderman;
import net.minecraftforge.event.entity.EntityTeleportEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Posts EntityTeleportEvent.EntityRandom before an enderman teleports; cancelling keeps it in place. */
@Mixin(Enderman.class)
abstract class EndermanEventsMixin {
    @Inject(method = "teleport(DDD)Z", at = @At("HEAD"), cancellable = true)
    private void forge$teleport(double x, double y, double z, CallbackInfoReturnable<Boolean> cir) {
        if (EntityTeleportEvent.EntityRandom.BUS.post(
                new EntityTeleportEvent.EntityRandom((Enderman) (Object) this, x, y, z))) {
            cir.setReturnValue(false);
        }
    }
}
