// Stand-in for Fabric Loader's ModInitializer: only what this mod calls.
package net.fabricmc.api;

/** The main entrypoint of a mod, called once while the game starts. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
