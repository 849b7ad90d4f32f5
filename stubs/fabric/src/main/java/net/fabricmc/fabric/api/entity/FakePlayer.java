// Stand-in for Fabric API's FakePlayer: only what this mod calls.
package net.fabricmc.fabric.api.entity;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A server player no client stands behind; one per level, kept while the level lives. It has no connection. */
public class FakePlayer extends ServerPlayer {
    private static final GameProfile DEFAULT_PROFILE = new GameProfile(
            UUID.nameUUIDFromBytes("fake_player:default".getBytes(StandardCharsets.UTF_8)), "[Minecraft]");
    private static final Map<ServerLevel, FakePlayer> PLAYERS = new WeakHashMap<>();

    protected FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.getServer(), level, profile, ClientInformation.createDefault());
    }

    /** The level's default fake player. */
    public static synchronized FakePlayer get(ServerLevel level) {
        return PLAYERS.computeIfAbsent(level, l -> new FakePlayer(l, DEFAULT_PROFILE));
    }
}
