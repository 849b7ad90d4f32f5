package com.milelor.fwip.portal.misc.dimension;

import com.milelor.fwip.core.FwipServerHooks;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Small integer ids for a server's dimensions, so packets can name a dimension cheaply. The ids follow the
 * order of the server's levels; a dimension the server does not list gets the next free id when first asked.
 */
public final class DimensionIntId {
    private static final Map<MinecraftServer, Object2IntMap<ResourceKey<Level>>> IDS = new WeakHashMap<>();
    private static boolean initDone;

    private DimensionIntId() {
    }

    /** Drops a server's ids when it stops. Runs once. */
    public static void init() {
        if (initDone) return;
        initDone = true;
        FwipServerHooks.onServerStopped(server -> {
            synchronized (IDS) {
                IDS.remove(server);
            }
        });
    }

    public static int getServerId(MinecraftServer server, ResourceKey<Level> dimension) {
        synchronized (IDS) {
            Object2IntMap<ResourceKey<Level>> ids = IDS.computeIfAbsent(server, s -> {
                Object2IntMap<ResourceKey<Level>> m = new Object2IntLinkedOpenHashMap<>();
                for (ServerLevel level : s.getAllLevels()) m.putIfAbsent(level.dimension(), m.size());
                return m;
            });
            if (!ids.containsKey(dimension)) ids.put(dimension, ids.size());
            return ids.getInt(dimension);
        }
    }
}
