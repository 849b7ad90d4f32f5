// Stand-in for Forge's patch of Minecraft's chunk loading: a chunk's load.
package net.minecraftforge.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.ChunkEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Posts ChunkEvent.Load once a chunk the level did not have is loaded (made new and generated: there is no save to
 * read).
 */
@Mixin(ServerChunkCache.class)
abstract class ServerChunkCacheEventsMixin {
    @Inject(method = "getChunk", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/ChunkGenerator;fill(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/level/ChunkPos;)V",
            shift = At.Shift.AFTER))
    private void forge$chunkLoad(CallbackInfoReturnable<?> cir, @Local LevelChunk chunk) {
        ChunkEvent.Load.BUS.post(new ChunkEvent.Load(chunk, true));
    }
}
