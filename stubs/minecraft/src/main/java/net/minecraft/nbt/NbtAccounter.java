// Stand-in for Minecraft's NbtAccounter: only what this mod calls.
package net.minecraft.nbt;

public class NbtAccounter {
}
