// Stand-in for Minecraft's KeyboardInput: only what this mod calls.
package net.minecraft.client.player;

public class KeyboardInput {
}
