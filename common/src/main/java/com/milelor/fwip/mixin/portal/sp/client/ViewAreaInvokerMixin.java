/*
 * Exposes ViewArea's getRenderSection, which looks up a render section by its long key; the result
 * can be null, so callers must handle a missing section.
 */
package com.milelor.fwip.mixin.portal.sp.client;

import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker for {@link ViewArea#getRenderSection(long)}.
 */
@Mixin(ViewArea.class)
public interface ViewAreaInvokerMixin {
    @Invoker("getRenderSection")
    SectionRenderDispatcher.@Nullable RenderSection fwip$invokeGetRenderSection(long key);
}
