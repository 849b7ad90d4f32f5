// Stand-in for NeoForge's patch of Minecraft's Enderman: the teleports it makes by itself.
package net.neoforged.neoforge.mixin;

import net.minecraft.world.entity.monster.Enderman;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Posts EntityTeleportEvent.EnderEntity before an enderman teleports; cancelling keeps it in place. */
@Mixin(Enderman.class)
abstract class EndermanEventsMixin {
    @Inject(method = "teleport(DDD)Z", at = @At("HEAD"), cancellable = true)
    private void neoforge$teleport(double x, double y, double z, CallbackInfoReturnable<Boolean> cir) {
        if (NeoForge.EVENT_BUS.post(new EntityTeleportEvent.EnderEntity((Enderman) (Object) this, x, y, z))
                .isCanceled()) {
            cir.setReturnValue(false);
        }
    }
}
