// Stand-in for Forge's FMLEnvironment: only what this mod calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** The physical side and whether this is a production (not development) run; set by the launcher. */
public final class FMLEnvironment {
    public static volatile Dist dist = Dist.DEDICATED_SERVER;
    public static volatile boolean production = true;

    private FMLEnvironment() {}
}
