// Stand-in for Minecraft's Language: only what this mod calls.
package net.minecraft.locale;

public class Language {
}
