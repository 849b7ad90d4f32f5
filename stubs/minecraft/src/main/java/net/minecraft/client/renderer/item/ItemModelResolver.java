// Stand-in for Minecraft's ItemModelResolver: only what this mod calls.
package net.minecraft.client.renderer.item;

public class ItemModelResolver {
}
