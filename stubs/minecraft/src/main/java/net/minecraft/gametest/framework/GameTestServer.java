// Stand-in for Minecraft's GameTestServer: only what this mod calls.
package net.minecraft.gametest.framework;

public class GameTestServer {
}
