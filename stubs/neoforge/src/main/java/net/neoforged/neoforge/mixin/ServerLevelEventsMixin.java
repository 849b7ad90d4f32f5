// Stand-in for NeoForge's patch of Minecraft's ServerLevel: an explosion's start.
package net.neoforged.neoforge.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ServerExplosion;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Posts ExplosionEvent.Start before an explosion acts; cancelling stops it. */
@Mixin(ServerLevel.class)
abstract class ServerLevelEventsMixin {
    @Inject(method = "explode", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/ServerExplosion;explode()V"),
            cancellable = true)
    private void neoforge$explosionStart(CallbackInfo ci, @Local ServerExplosion explosion) {
        if (NeoForge.EVENT_BUS.post(new ExplosionEvent.Start((ServerLevel) (Object) this, explosion)).isCanceled()) {
            ci.cancel();
        }
    }
}
