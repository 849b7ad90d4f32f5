// Stand-in for Minecraft's ExtraCodecs: only what this mod calls.
package net.minecraft.util;

public class ExtraCodecs {
}
