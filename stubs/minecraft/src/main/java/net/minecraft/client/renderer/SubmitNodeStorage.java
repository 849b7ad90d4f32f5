// Stand-in for Minecraft's SubmitNodeStorage: only what this mod calls.
package net.minecraft.client.renderer;

public class SubmitNodeStorage {
}
