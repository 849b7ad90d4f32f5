// Stand-in for Fabric Loader's EnvType: only what this mod calls.
package net.fabricmc.api;

/** The physical side the game runs on. */
public enum EnvType {
    CLIENT,
    SERVER
}
