// Stand-in for Minecraft's AbstractClientPlayer: only what this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

/** A player as the client sees it, with its skin. */
public abstract class AbstractClientPlayer extends Player {
    protected final ClientLevel clientLevel;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.clientLevel = level;
    }

    /** No skin is fetched for a profile here, so every player wears the default one, as Minecraft's fallback. */
    public PlayerSkin getSkin() {
        return PlayerSkin.DEFAULT;
    }
}
