// Stand-in for Fabric API's patch of Minecraft's entity tracking: only what this mod calls.
package net.fabricmc.fabric.mixin.networking;

import com.llamalad7.mixinextras.sugar.Local;

import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Fires {@link EntityTrackingEvents#START_TRACKING} once the entity came into a player's view. */
@Mixin(ChunkMap.TrackedEntity.class)
abstract class TrackedEntityMixin {
    @Shadow
    @Final
    Entity entity;

    /** After the client was sent the entity and where it is (the position sync, the fifth send in updatePlayer, always sent). */
    @Inject(method = "updatePlayer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ChunkMap$TrackedEntity;send(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/network/protocol/Packet;)V",
            ordinal = 4, shift = At.Shift.AFTER))
    private void fabric$startTracking(CallbackInfo ci, @Local ServerPlayer player) {
        EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(entity, player);
    }
}
