package com.milelor.fwip.portal.ip.portal.global_portals;

import com.milelor.fwip.portal.ip.portal.Portal;

import java.util.List;

import net.minecraft.world.level.Level;

/**
 * Stub: global portals are not implemented; always returns an empty list.
 */
public final class GlobalPortalStorage {
    private GlobalPortalStorage() {}

    public static List<Portal> getGlobalPortals(Level world) {
        // List.of() is immutable, so callers cannot add to the returned list.
        return List.of();
    }
}
