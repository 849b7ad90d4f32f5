// Stand-in for Forge's patch of Minecraft's chunk loading: a chunk's load.
package net.minecraftforge.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.ChunkEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Posts ChunkEvent.Load once a chunk the level did not have is loaded (read from the world, or new when there is no
 * save to read).
 */
@Mixin(ServerChunkCache.class)
abstract class ServerChunkCacheEventsMixin {
    @Inject(method = "getChunk", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/LevelChunk;setLoaded(Z)V",
            shift = At.Shift.AFTER))
    private void forge$chunkLoad(CallbackInfoReturnable<?> cir, @Local LevelChunk chunk, @Local CompoundTag saved) {
        ChunkEvent.Load.BUS.post(new ChunkEvent.Load(chunk, saved == null));
    }
}
