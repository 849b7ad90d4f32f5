// Stand-in for Minecraft's ServerboundMovePlayerPacket: where the client moved its own player.
package net.minecraft.network.protocol.game;

/** Where the client's player now is, how it faces, and whether it stands on the ground. */
public record ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean onGround)
        implements ServerGamePacket {
}
