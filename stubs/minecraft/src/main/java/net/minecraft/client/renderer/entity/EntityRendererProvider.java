// Stand-in for Minecraft's EntityRendererProvider: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class EntityRendererProvider<T> {
    public static class Context {
    }
}
