// Stand-in for Forge's ICapabilitySerializable: only what this mod calls.
package net.minecraftforge.common.capabilities;

import net.minecraft.core.HolderLookup;

/** A capability provider saved with its holder as {@code T}. */
public interface ICapabilitySerializable<T> extends ICapabilityProvider {
    T serializeNBT(HolderLookup.Provider registries);

    void deserializeNBT(HolderLookup.Provider registries, T nbt);
}
