// Stand-in for Minecraft's NameAndId: only what this mod calls.
package net.minecraft.server.players;

public class NameAndId {
}
