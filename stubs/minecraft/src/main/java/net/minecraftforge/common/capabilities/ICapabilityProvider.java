// Stand-in for Forge's ICapabilityProvider: only what this mod calls. Forge patches Minecraft with it, so it ships with the Minecraft stand-in.
package net.minecraftforge.common.capabilities;

import net.minecraft.core.Direction;
import net.minecraftforge.common.util.LazyOptional;

import org.jspecify.annotations.Nullable;

/** Provides capabilities, optionally per side; empty for one it does not have. */
public interface ICapabilityProvider {
    <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side);
}
