// Stand-in for Minecraft's EntityRenderers: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderers {
}
