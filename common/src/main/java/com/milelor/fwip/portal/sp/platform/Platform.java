/*
 * Singleton facade that answers environment questions through FwipPlatform and registers server
 * tick listeners through FwipServerHooks.
 */
package com.milelor.fwip.portal.sp.platform;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.platform.FwipPlatform;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

public final class Platform {

    private static final Platform INSTANCE = new Platform();

    private Platform() {
    }

    public static Platform get() {
        return INSTANCE;
    }

    /**
     * Any environment that is not a physical client counts as a dedicated server.
     */
    public boolean isDedicatedServer() {
        return !FwipPlatform.INSTANCE.isPhysicalClient();
    }

    public boolean isModLoaded(String modId) {
        return FwipPlatform.INSTANCE.isModLoaded(modId);
    }

    public Optional<ModVersionInfo> getModVersion(String modId) {
        // Only the id "fwip" has a known version, parsed from Fwip.VERSION. Every other id gives
        // an empty Optional, even one that isModLoaded reports as loaded.
        if (!"fwip".equals(modId)) return Optional.empty();
        return Optional.of(ModVersionInfo.parse(Fwip.VERSION));
    }

    public void onServerTickEnd(Consumer<MinecraftServer> listener) {
        FwipServerHooks.onServerTick(listener);
    }
}
