// Stand-in for Minecraft's SpecialModelRenderers: only what this mod calls.
package net.minecraft.client.renderer.special;

import com.mojang.serialization.MapCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LateBoundIdMapper;

/** The kinds of special item model renderer, by the id an item model definition names. */
public class SpecialModelRenderers {
    private static final LateBoundIdMapper<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> ID_MAPPER =
            new LateBoundIdMapper<>();
}
