// Stand-in for Minecraft's ClientboundGameEventPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

/** A numbered game event with one parameter. */
public record ClientboundGameEventPacket(Type event, float param) implements ClientGamePacket {
    /** The player's game mode changed; the parameter is the new mode's id (its place in GameType). */
    public static final Type CHANGE_GAME_MODE = new Type(3);
    public static final Type PLAY_ARROW_HIT_SOUND = new Type(6);

    /** The kind of event, by id. */
    public record Type(int id) {
    }
}
