// Stand-in for Minecraft's SectionRenderDispatcher: only what this mod calls.
package net.minecraft.client.renderer.chunk;

/** Builds section meshes; building is not rebuilt, so sections keep the mesh they were given. */
public class SectionRenderDispatcher {
    /** One 16-block section and its current mesh. */
    public static class RenderSection {
        private CompiledSectionMesh sectionMesh = CompiledSectionMesh.UNCOMPILED;

        public CompiledSectionMesh getSectionMesh() {
            return this.sectionMesh;
        }
    }
}
