package com.milelor.fwip.forge.platform;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fwip's own fake player on Forge: one per level, with no connection, for code that needs a
 * player to act as. {@link ForgeFwipPlatform#isFakePlayer} recognises it by its class.
 */
public final class ForgeFwipFakePlayer extends ServerPlayer {
    private static final GameProfile PROFILE = new GameProfile(
            UUID.nameUUIDFromBytes("FakePlayer:[Fwip]".getBytes(StandardCharsets.UTF_8)), "[Fwip]");

    /** Weak keys, so a level that is unloaded does not keep its fake player alive. */
    private static final Map<ServerLevel, ForgeFwipFakePlayer> PLAYERS = new WeakHashMap<>();

    private ForgeFwipFakePlayer(ServerLevel level) {
        super(level.getServer(), level, PROFILE, ClientInformation.createDefault());
    }

    /** The level's fake player, created on first use. */
    public static synchronized ForgeFwipFakePlayer get(ServerLevel level) {
        return PLAYERS.computeIfAbsent(level, ForgeFwipFakePlayer::new);
    }

    /** Forgets every fake player; called when the server stops. */
    public static synchronized void clear() {
        PLAYERS.clear();
    }
}
