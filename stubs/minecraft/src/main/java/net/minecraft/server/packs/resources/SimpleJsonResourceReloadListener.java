// Stand-in for Minecraft's SimpleJsonResourceReloadListener: only what this mod calls.
package net.minecraft.server.packs.resources;

public class SimpleJsonResourceReloadListener<T> {
}
