/*
 * Adapts the portal engine's ClientPlatform hooks to NeoForge's game event bus. Join and logout
 * callbacks become listeners on ClientPlayerNetworkEvent, and client chunk loads and unloads are
 * re-posted as ChunkEvent so every listener on the bus sees them. Each registering call adds one
 * more listener, so calling it twice runs the callback twice.
 */
package com.milelor.fwip.neoforge.portal;

import com.milelor.fwip.portal.sp.platform.ClientPlatform;

import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/** NeoForge client-side portal hooks, on the game bus. */
public final class NeoForgePortalClientPlatform implements ClientPlatform {

    @Override
    public void onClientPlayJoin(final Consumer<ClientPacketListener> listener) {
        // The callback gets the connection of the player logging in, not the event.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class,
                event -> listener.accept(event.getPlayer().connection));
    }

    @Override
    public void onNewConnectionStateReset(final Runnable listener) {
        // Logging out is the signal to reset per-connection state; the event itself is dropped.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> listener.run());
    }

    @Override
    public void postClientChunkLoadEvent(final ClientLevel level, final LevelChunk chunk) {
        // False goes in as the event's new-chunk flag.
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk, false));
    }

    @Override
    public void postClientChunkUnloadEvent(final ClientLevel level, final LevelChunk chunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(level, chunk));
    }
}
