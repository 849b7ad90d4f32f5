// Stand-in for Minecraft's Tag: only what this mod calls.
package net.minecraft.nbt;

/** One NBT value. {@link #toString()} gives its SNBT text, which {@link TagParser} reads back. */
public interface Tag {
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;

    byte getId();

    Tag copy();
}
