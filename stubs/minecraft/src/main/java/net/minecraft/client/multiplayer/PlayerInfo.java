// Stand-in for Minecraft's PlayerInfo: only what this mod calls.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
}
