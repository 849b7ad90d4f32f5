// Stand-in for Minecraft's TranslatableContents: only what this mod calls.
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}
