package com.milelor.fwip.portal.sp.render;

import com.milelor.fwip.portal.ip.portal.Portal;
import com.milelor.fwip.portal.sp.PortalDevLevers;

import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * Keeping the sections seen through a portal into the same dimension meshed. Plain: no sections are built, so
 * it counts the same-dimension portals seen each tick and the ticks that had any.
 */
public final class SameDimRemesh {
    private SameDimRemesh() {
    }

    private static int portalsThisTick;
    private static int lastTickPortals;
    private static long ticksWithPortals;

    public static void onClientPortalTick(Portal portal) {
        if (PortalDevLevers.DISABLE_SAME_DIM_REMESH) return;
        if (portal.getDestDim() == portal.level().dimension()) portalsThisTick++;
    }

    public static void onEndClientTick(Minecraft mc) {
        lastTickPortals = portalsThisTick;
        if (portalsThisTick > 0) ticksWithPortals++;
        portalsThisTick = 0;
    }

    public static String counters() {
        return String.format(Locale.ROOT, "%d same-dimension portals, %d ticks with any", lastTickPortals, ticksWithPortals);
    }
}
