// Stand-in for Minecraft's PlayerList: only what this mod calls.
package net.minecraft.server.players;

public class PlayerList {
}
