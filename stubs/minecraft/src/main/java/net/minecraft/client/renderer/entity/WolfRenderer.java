// Stand-in for Minecraft's WolfRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.state.WolfRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.wolf.Wolf;

/** A wolf, with the angry texture while angry. */
public class WolfRenderer extends MobRenderer<Wolf, WolfRenderState, EntityModel<WolfRenderState>> {
    private static final Identifier WOLF = Identifier.withDefaultNamespace("textures/entity/wolf/wolf.png");
    private static final Identifier WOLF_ANGRY = Identifier.withDefaultNamespace("textures/entity/wolf/wolf_angry.png");

    public WolfRenderer(EntityRendererProvider.Context context) {
        super(context, new EntityModel<WolfRenderState>(context.bakeLayer(ModelLayers.WOLF)) {
        }, 0.5F);
    }

    @Override
    public WolfRenderState createRenderState() {
        return new WolfRenderState();
    }

    @Override
    public void extractRenderState(Wolf entity, WolfRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.isAngry = entity.isAngry();
        // Only the base or angry texture is chosen here; the game picks the texture from the
        // wolf's variant and tame state.
        state.texture = state.isAngry ? WOLF_ANGRY : WOLF;
    }

    @Override
    public Identifier getTextureLocation(WolfRenderState state) {
        return state.texture;
    }
}
