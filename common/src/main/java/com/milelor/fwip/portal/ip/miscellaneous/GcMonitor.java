package com.milelor.fwip.portal.ip.miscellaneous;

import com.milelor.fwip.portal.misc.Helper;

import net.minecraft.server.MinecraftServer;

/**
 * Watches memory use (on the client it also sets {@link ClientPerformanceMonitor#level}): when free memory drops under a tenth of the maximum, it logs once until usage recovers.
 */
public final class GcMonitor {
    private static boolean memoryLow;
    private static boolean clientDone;

    private GcMonitor() {
    }

    public static void onServerTickEnd(MinecraftServer server) {
        check();
    }

    /** Checks at the end of every client tick as well. Runs once. */
    public static void initClient() {
        if (clientDone) return;
        clientDone = true;
        com.milelor.fwip.client.FwipClient.onClientTick(mc -> {
            check();
            ClientPerformanceMonitor.level = memoryLow
                    ? ClientPerformanceMonitor.PerformanceLevel.bad : ClientPerformanceMonitor.PerformanceLevel.good;
        });
    }

    private static void check() {
        Runtime rt = Runtime.getRuntime();
        long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
        boolean low = free < rt.maxMemory() / 10;
        if (low && !memoryLow) {
            Helper.err("Fwip portals: memory is low (" + free / (1024 * 1024) + " MB free)");
        }
        memoryLow = low;
    }
}
