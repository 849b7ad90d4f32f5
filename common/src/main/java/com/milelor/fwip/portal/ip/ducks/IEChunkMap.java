package com.milelor.fwip.portal.ip.ducks;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

/**
 * What the portal engine reads from a level's chunk map (implemented by a mixin on ChunkMap).
 */
public interface IEChunkMap {
    /** The entity trackers by entity id. */
    Int2ObjectMap<?> ip_getEntityTrackerMap();
}
