// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

/** A chunk sent to the client with its light, by chunk coordinates. */
public class ClientboundLevelChunkWithLightPacket implements ClientGamePacket {
    private final int x;
    private final int z;

    public ClientboundLevelChunkWithLightPacket(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }
}
