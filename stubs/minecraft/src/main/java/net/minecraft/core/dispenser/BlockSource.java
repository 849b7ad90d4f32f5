// Stand-in for Minecraft's BlockSource: only what this mod calls.
package net.minecraft.core.dispenser;

public class BlockSource {
}
