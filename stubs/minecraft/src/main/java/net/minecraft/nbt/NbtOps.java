// Stand-in for Minecraft's NbtOps: only what this mod calls.
package net.minecraft.nbt;

public class NbtOps {
}
