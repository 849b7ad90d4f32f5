// Stand-in for Minecraft's GameTestAssertException: only what this mod calls.
package net.minecraft.gametest.framework;

public class GameTestAssertException {
}
