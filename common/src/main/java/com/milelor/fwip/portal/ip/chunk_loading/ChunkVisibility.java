package com.milelor.fwip.portal.ip.chunk_loading;

import com.milelor.fwip.portal.ip.IPGlobal;
import com.milelor.fwip.portal.ip.portal.Portal;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Which chunks a player should see: around itself, and around the far side of each portal within its view.
 */
public final class ChunkVisibility {
    private ChunkVisibility() {
    }

    /** A square of chunks: center chunk {@code x}, {@code z} in {@code dimension}, {@code radius} chunks out. */
    public record ChunkLoader(ResourceKey<Level> dimension, int x, int z, int radius) {
    }

    /**
     * The player's own loader (its chunk, view distance), then one for the destination of every portal within
     * the view distance of the player, with the view distance capped by {@link IPGlobal#indirectLoadingRadiusCap}
     * (at least 1).
     */
    public static void foreachBaseChunkLoaders(ServerPlayer player, Consumer<ChunkLoader> func) {
        int view = player.level().getServer().getPlayerList().getViewDistance();
        ChunkPos own = player.chunkPosition();
        func.accept(new ChunkLoader(player.level().dimension(), own.x(), own.z(), view));
        int indirect = Math.max(1, Math.min(view, IPGlobal.indirectLoadingRadiusCap));
        double reach = view * 16.0;
        AABB zone = player.getBoundingBox().inflate(reach, reach, reach);
        for (Portal portal : player.level().getEntitiesOfClass(Portal.class, zone, p -> !p.isRemoved())) {
            ChunkPos dest = ChunkPos.containing(BlockPos.containing(portal.getDestPos()));
            func.accept(new ChunkLoader(portal.getDestDim(), dest.x(), dest.z(), indirect));
        }
    }
}
