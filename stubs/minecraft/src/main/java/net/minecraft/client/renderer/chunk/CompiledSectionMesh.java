// Stand-in for Minecraft's CompiledSectionMesh: only what this mod calls.
package net.minecraft.client.renderer.chunk;

public class CompiledSectionMesh {
}
