package com.milelor.fwip.mixin.trap2.client;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LateBoundIdMapper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the id-to-codec map of special item model renderers, so Fwip can add its own renderer
 * types (amber cocoon, pocketed mob, photograph) before item models are read.
 */
@Mixin(SpecialModelRenderers.class)
public interface SpecialModelRenderersAccessor {
    /**
     * Static accessor for a static field. Mixin replaces the body, so the throw runs only if the
     * mixin failed to apply.
     */
    @Accessor("ID_MAPPER")
    static LateBoundIdMapper<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> fwip$idMapper() {
        throw new AssertionError("mixin accessor");
    }
}
