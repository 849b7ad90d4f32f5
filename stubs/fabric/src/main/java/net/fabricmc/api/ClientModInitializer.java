// Stand-in for Fabric Loader's ClientModInitializer: only what this mod calls.
package net.fabricmc.api;

/** The client entrypoint of a mod, called once on the physical client after the main entrypoints. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
