// Stand-in for Minecraft's CommandBuildContext: only what this mod calls.
package net.minecraft.commands;

import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

/** The registries that command arguments (resources, blocks) resolve ids against while the tree is built. */
public class CommandBuildContext {
    private final HolderLookup.Provider registries;

    public CommandBuildContext(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return registries.lookupOrThrow(key);
    }

    /** Ops that read registry entries by id through these registries (a command's SNBT values). */
    public <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
        return registries.createSerializationContext(ops);
    }
}
