// Stand-in for Minecraft's ViewArea: only what this mod calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import org.jspecify.annotations.Nullable;

/** The render sections around the camera, by packed section position. */
public class ViewArea {
    protected final Map<Long, SectionRenderDispatcher.RenderSection> sections = new HashMap<>();

    private SectionRenderDispatcher.@Nullable RenderSection getRenderSection(long sectionKey) {
        return this.sections.get(sectionKey);
    }

    public SectionRenderDispatcher.@Nullable RenderSection getRenderSectionAt(BlockPos pos) {
        return this.getRenderSection(sectionKey(SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getY()), SectionPos.blockToSectionCoord(pos.getZ())));
    }

    /** Section coordinates packed into one long: x in 22 bits, z in 22, y in 20. */
    private static long sectionKey(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | (long) y & 0xFFFFFL;
    }
}
