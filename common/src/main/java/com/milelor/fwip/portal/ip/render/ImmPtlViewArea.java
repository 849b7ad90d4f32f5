package com.milelor.fwip.portal.ip.render;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.SectionPos;

import org.jspecify.annotations.Nullable;

/**
 * A view area that keeps its render sections by section position. Plain: no renderer fills it, so it holds
 * the sections put into it.
 */
public class ImmPtlViewArea extends ViewArea {
    private final Map<Long, SectionRenderDispatcher.RenderSection> sections = new HashMap<>();

    public void put(int sx, int sy, int sz, SectionRenderDispatcher.RenderSection section) {
        sections.put(SectionPos.asLong(sx, sy, sz), section);
    }

    /** The section at section coordinates, or null. */
    public SectionRenderDispatcher.@Nullable RenderSection rawGet(int sx, int sy, int sz) {
        return sections.get(SectionPos.asLong(sx, sy, sz));
    }
}
