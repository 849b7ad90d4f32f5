// Stand-in for Minecraft's SimplePreparableReloadListener: only what this mod calls.
package net.minecraft.server.packs.resources;

public class SimplePreparableReloadListener<T> {
}
