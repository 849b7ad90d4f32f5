// Stand-in for Minecraft's WritableRegistry: only what this mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** A registry that takes new entries until it is frozen. */
public interface WritableRegistry<T> extends Registry<T> {
    Holder.Reference<T> register(ResourceKey<T> key, T value, RegistrationInfo info);
}
