/*
 * Adapts the portal code's ClientPlatform hooks to Fabric API. Two methods register the caller's
 * listeners on Fabric's client connection events. The other two fire Fabric's client chunk events
 * themselves, through the events' invokers.
 */
package com.milelor.fwip.fabric.portal;

import com.milelor.fwip.portal.sp.platform.ClientPlatform;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.level.chunk.LevelChunk;

/** Fabric client-side portal hooks. */
public final class FabricPortalClientPlatform implements ClientPlatform {

    @Override
    public void onClientPlayJoin(final Consumer<ClientPacketListener> listener) {
        // Only the packet listener is handed on; the JOIN callback's sender and client arguments
        // are dropped.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> listener.accept(handler));
    }

    @Override
    public void onNewConnectionStateReset(final Runnable listener) {
        // Each call registers one more listener, so calling this twice runs the Runnable twice on
        // each disconnect.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> listener.run());
    }

    @Override
    public void postClientChunkLoadEvent(final ClientLevel level, final LevelChunk chunk) {
        // The invoker passes the level and chunk to every listener registered on CHUNK_LOAD.
        ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk);
    }

    @Override
    public void postClientChunkUnloadEvent(final ClientLevel level, final LevelChunk chunk) {
        // Mirrors the load event: listeners on CHUNK_UNLOAD hear of the chunk through the invoker.
        ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, chunk);
    }
}
