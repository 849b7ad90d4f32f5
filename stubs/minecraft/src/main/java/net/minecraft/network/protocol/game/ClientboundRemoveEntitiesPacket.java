// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundRemoveEntitiesPacket {
}
