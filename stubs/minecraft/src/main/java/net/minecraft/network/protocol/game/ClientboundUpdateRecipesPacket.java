// Stand-in for Minecraft's ClientboundUpdateRecipesPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundUpdateRecipesPacket {
}
