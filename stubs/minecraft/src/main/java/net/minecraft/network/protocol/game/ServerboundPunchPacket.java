// Stand-in for Minecraft's ServerboundPunchPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

/** The client swung at nothing. */
public final class ServerboundPunchPacket implements ServerGamePacket {
    public static final ServerboundPunchPacket INSTANCE = new ServerboundPunchPacket();

    private ServerboundPunchPacket() {
    }
}
