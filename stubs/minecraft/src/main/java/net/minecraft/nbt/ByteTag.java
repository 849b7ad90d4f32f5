// Stand-in for Minecraft's ByteTag: only what this mod calls.
package net.minecraft.nbt;

public class ByteTag {
}
