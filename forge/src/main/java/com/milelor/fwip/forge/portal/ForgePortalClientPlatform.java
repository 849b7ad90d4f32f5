/*
 * Connects the portal code's client hooks to Forge's event buses: login and logout listeners go
 * onto the ClientPlayerNetworkEvent buses, and client chunk loads and unloads are re-posted as
 * Forge ChunkEvents.
 */
package com.milelor.fwip.forge.portal;

import com.milelor.fwip.portal.sp.platform.ClientPlatform;

import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.level.ChunkEvent;

/** Forge client-side portal hooks. */
public final class ForgePortalClientPlatform implements ClientPlatform {

    @Override
    public void onClientPlayJoin(final Consumer<ClientPacketListener> listener) {
        // Each call adds another listener; calling it twice makes the consumer run twice per
        // login.
        ClientPlayerNetworkEvent.LoggingIn.BUS.addListener(event -> listener.accept(event.getPlayer().connection));
    }

    @Override
    public void onNewConnectionStateReset(final Runnable listener) {
        ClientPlayerNetworkEvent.LoggingOut.BUS.addListener(event -> listener.run());
    }

    @Override
    public void postClientChunkLoadEvent(final ClientLevel level, final LevelChunk chunk) {
        // The level parameter is not used; only the chunk is passed on in the posted event.
        ChunkEvent.Load.BUS.post(new ChunkEvent.Load(chunk, false));
    }

    @Override
    public void postClientChunkUnloadEvent(final ClientLevel level, final LevelChunk chunk) {
        ChunkEvent.Unload.BUS.post(new ChunkEvent.Unload(chunk));
    }
}
