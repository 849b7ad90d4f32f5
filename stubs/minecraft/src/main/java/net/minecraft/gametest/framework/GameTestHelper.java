// Stand-in for Minecraft's GameTestHelper: only what this mod calls.
package net.minecraft.gametest.framework;

public class GameTestHelper {
}
