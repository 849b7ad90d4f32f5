// Stand-in for Minecraft's NameAndId: only what this mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

/** A player's id and name. */
public record NameAndId(UUID id, String name) {
    public NameAndId(GameProfile profile) {
        this(profile.id(), profile.name());
    }
}
