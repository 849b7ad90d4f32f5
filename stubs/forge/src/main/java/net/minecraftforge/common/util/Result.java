// Stand-in for Forge's Result: only what this mod calls.
package net.minecraftforge.common.util;

public class Result {
}
