// Stand-in for Minecraft's ClientboundGameEventPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

/** A numbered game event with one parameter. */
public record ClientboundGameEventPacket(Type event, float param) implements ClientGamePacket {
    public static final Type PLAY_ARROW_HIT_SOUND = new Type(6);

    /** The kind of event, by id. */
    public record Type(int id) {
    }
}
