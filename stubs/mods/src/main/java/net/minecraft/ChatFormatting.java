// Stand-in for a mod's ChatFormatting: only what this mod calls.
package net.minecraft;

public class ChatFormatting {
}
