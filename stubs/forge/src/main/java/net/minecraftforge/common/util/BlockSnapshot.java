// Stand-in for Forge's BlockSnapshot: only what this mod calls.
package net.minecraftforge.common.util;

public class BlockSnapshot {
}
