// Stand-in for Forge's Dist: only what this mod calls.
package net.minecraftforge.api.distmarker;

/** The physical side: a game client or a dedicated server. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isDedicatedServer() {
        return this == DEDICATED_SERVER;
    }
}
