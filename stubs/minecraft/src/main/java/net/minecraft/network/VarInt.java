// Stand-in for Minecraft's VarInt: only what this mod calls.
package net.minecraft.network;

public class VarInt {
}
