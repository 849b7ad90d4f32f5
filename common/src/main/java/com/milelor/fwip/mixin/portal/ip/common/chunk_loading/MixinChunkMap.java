/*
 * Merges IEChunkMap into ChunkMap, so other code can reach the private tracker map by casting a
 * chunk map to that interface.
 */
package com.milelor.fwip.mixin.portal.ip.common.chunk_loading;

import com.milelor.fwip.portal.ip.ducks.IEChunkMap;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Exposes a chunk map's entity trackers ({@link IEChunkMap}).
 */
@Mixin(ChunkMap.class)
public abstract class MixinChunkMap implements IEChunkMap {
    @Shadow
    @Final
    private Int2ObjectMap<ChunkMap.TrackedEntity> entityMap;

    @Override
    public Int2ObjectMap<?> ip_getEntityTrackerMap() {
        // The field itself is returned, not a copy. The wildcard keeps the tracker class out of
        // the interface's signature.
        return entityMap;
    }
}
