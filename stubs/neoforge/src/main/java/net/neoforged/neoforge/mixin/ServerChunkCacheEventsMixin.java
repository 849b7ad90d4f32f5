// Stand-in for NeoForge's patch of Minecraft's chunk loading: a chunk's load.
package net.neoforged.neoforge.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Posts ChunkEvent.Load once a chunk the level did not have is loaded (read from the world, or new when there is no
 * save to read).
 */
@Mixin(ServerChunkCache.class)
abstract class ServerChunkCacheEventsMixin {
    @Shadow
    @Final
    private ServerLevel level;

    @Inject(method = "getChunk", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/LevelChunk;setLoaded(Z)V",
            shift = At.Shift.AFTER))
    private void neoforge$chunkLoad(CallbackInfoReturnable<?> cir, @Local LevelChunk chunk, @Local CompoundTag saved) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk, saved == null));
    }
}
