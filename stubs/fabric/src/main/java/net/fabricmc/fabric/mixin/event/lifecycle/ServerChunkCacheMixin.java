// Stand-in for Fabric API's patch of Minecraft's ServerChunkCache: only what this mod calls.
package net.fabricmc.fabric.mixin.event.lifecycle;

import com.llamalad7.mixinextras.sugar.Local;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Fires {@link ServerChunkEvents#CHUNK_LOAD} once a chunk the level did not have is read from the world or generated. */
@Mixin(ServerChunkCache.class)
abstract class ServerChunkCacheMixin {
    @Shadow
    @Final
    private ServerLevel level;

    @Inject(method = "getChunk", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/LevelChunk;setLoaded(Z)V",
            shift = At.Shift.AFTER))
    private void fabric$chunkLoad(CallbackInfoReturnable<?> cir, @Local LevelChunk chunk, @Local CompoundTag saved) {
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk, saved == null);
    }
}
