// Stand-in for Minecraft's WorldLoader: only what this mod calls.
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;

public class WorldLoader {
    /** What loading a world's data sees: the data pack dimensions. */
    public record DataLoadContext(RegistryAccess datapackDimensions) {
    }
}
