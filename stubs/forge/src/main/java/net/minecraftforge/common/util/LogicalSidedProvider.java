// Stand-in for Forge's LogicalSidedProvider: only what this mod calls.
package net.minecraftforge.common.util;

public class LogicalSidedProvider {
}
