// Stand-in for Minecraft's RemotePlayer: only what this mod calls.
package net.minecraft.client.player;

public class RemotePlayer {
}
