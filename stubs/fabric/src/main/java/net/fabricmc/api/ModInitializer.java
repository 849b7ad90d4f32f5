// Stand-in for Fabric Loader's ModInitializer: only what this mod calls.
package net.fabricmc.api;

public interface ModInitializer {
}
