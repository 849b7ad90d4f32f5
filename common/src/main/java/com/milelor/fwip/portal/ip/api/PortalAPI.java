package com.milelor.fwip.portal.ip.api;

import com.milelor.fwip.portal.misc.dimension.DimensionIntId;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/**
 * The engine's entry points for other code.
 */
public final class PortalAPI {
    private PortalAPI() {
    }

    /** The small integer id the server gives a dimension in its packets. */
    public static int serverDimKeyToInt(MinecraftServer server, ResourceKey<Level> dimension) {
        return DimensionIntId.getServerId(server, dimension);
    }
}
