/*
 * Declares the client hooks that a loader-specific implementation supplies. The implementation is
 * found through Services.load. Secondary world reload listeners are collected in
 * PortalReloadForwarder by default rather than passed to the implementation.
 */
package com.milelor.fwip.portal.sp.platform;

import com.milelor.fwip.platform.Services;

import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.level.chunk.LevelChunk;

public interface ClientPlatform {

    static ClientPlatform get() {
        return Holder.INSTANCE;
    }

    void onClientPlayJoin(Consumer<ClientPacketListener> listener);

    void onNewConnectionStateReset(Runnable action);

    default void registerSecondaryWorldReloadListener(PreparableReloadListener listener) {
        PortalReloadForwarder.add(listener);
    }

    void postClientChunkLoadEvent(ClientLevel level,
                                  LevelChunk chunk);

    void postClientChunkUnloadEvent(ClientLevel level,
                                    LevelChunk chunk);

    /**
     * The JVM initializes Holder only when get first reads INSTANCE, so the Services.load lookup
     * runs at that first call and its result is reused afterward.
     */
    final class Holder {
        private static final ClientPlatform INSTANCE = Services.load(ClientPlatform.class);
    }
}
