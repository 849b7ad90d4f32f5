/*
 * Reuses the vanilla wolf renderer for star hounds, swapping in a star texture and pinning block
 * light at full. The base extraction fills the wolf state first, and the isAngry flag it sets then
 * picks between the calm and angry texture.
 */
package com.milelor.fwip.client.absurd.terrain;

import com.milelor.fwip.Fwip;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.WolfRenderer;
import net.minecraft.client.renderer.entity.state.WolfRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.wolf.Wolf;

public final class StarHoundRenderer extends WolfRenderer {
    public static final Identifier TEXTURE = Fwip.id("textures/entity/absurd_terrain/star_hound.png");
    public static final Identifier TEXTURE_ANGRY = Fwip.id("textures/entity/absurd_terrain/star_hound_angry.png");

    public StarHoundRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void extractRenderState(Wolf entity, WolfRenderState state, float partialTickTime) {
        super.extractRenderState(entity, state, partialTickTime);
        // This must run after super.extractRenderState, which sets isAngry, and it replaces the
        // texture the base placed in state.
        state.texture = state.isAngry ? TEXTURE_ANGRY : TEXTURE;
    }

    @Override
    protected int getBlockLightLevel(Wolf entity, BlockPos pos) {
        // Block light is always 15, whatever the light at pos.
        return 15; // self-luminous
    }
}
