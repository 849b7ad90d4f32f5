// Stand-in for Minecraft's CompiledSectionMesh: only what this mod calls.
package net.minecraft.client.renderer.chunk;

/** A section's built mesh; UNCOMPILED stands for a section not built yet. */
public class CompiledSectionMesh {
    public static final CompiledSectionMesh UNCOMPILED = new CompiledSectionMesh();
}
