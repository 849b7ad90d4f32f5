// Stand-in for NeoForge's FMLEnvironment: only what this mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The physical side and whether this is a production (not development) run; set by the launcher. */
public final class FMLEnvironment {
    private static volatile Dist dist = Dist.DEDICATED_SERVER;
    private static volatile boolean production = true;

    private FMLEnvironment() {}

    public static Dist getDist() {
        return dist;
    }

    public static boolean isProduction() {
        return production;
    }

    public static void set(Dist newDist, boolean newProduction) {
        dist = newDist;
        production = newProduction;
    }
}
