// Stand-in for Minecraft's EnchantmentTags: only what this mod calls.
package net.minecraft.tags;

public class EnchantmentTags {
}
