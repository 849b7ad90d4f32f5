// Stand-in for Minecraft's RegistrationInfo: only what this mod calls.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;

import java.util.Optional;

import net.minecraft.server.packs.repository.KnownPack;

/** Where a registry entry came from and how stable it is. */
public record RegistrationInfo(Optional<KnownPack> knownPackInfo, Lifecycle lifecycle) {
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo(Optional.empty(), Lifecycle.stable());
}
