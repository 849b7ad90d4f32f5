// Stand-in for Minecraft's NoteBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class NoteBlock {
}
