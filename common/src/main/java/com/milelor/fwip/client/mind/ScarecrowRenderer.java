/*
 * Renders ScarecrowEntity with ScarecrowModel. The model has no geometry of its own, so the Parts
 * layer draws every piece through submitParts with a cutout render type. extractRenderState turns
 * entity counters into animation times in State's Anim snapshot, which the model's setupAnim
 * reads.
 */
package com.milelor.fwip.client.mind;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.dart.behavior.mind.ScarecrowEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public final class ScarecrowRenderer extends LivingEntityRenderer<ScarecrowEntity, ScarecrowRenderer.State, ScarecrowModel> {

    /** Per-entity animation snapshot the model reads (the base state has no entity hook). */
    public static final class State extends LivingEntityRenderState {
        public final ScarecrowModel.Anim anim = new ScarecrowModel.Anim();
    }

    static final class Parts extends RenderLayer<State, ScarecrowModel> {
        Parts(ScarecrowRenderer parent) {
            super(parent);
        }

        @Override
        public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, State state, float yRot, float xRot) {
            getParentModel().submitParts(poseStack, collector,
                    RenderTypes.entityCutout(ScarecrowModel.texture()), light,
                    LivingEntityRenderer.getOverlayCoords(state, 0), -1, state.outlineColor);
        }
    }

    public ScarecrowRenderer(EntityRendererProvider.Context context) {
        super(context, new ScarecrowModel(), 0.3F);
        addLayer(new Parts(this));
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public Identifier getTextureLocation(State state) {
        return ScarecrowModel.texture();
    }

    @Override
    public void extractRenderState(ScarecrowEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        int left = entity.unfold();
        // Unfold time counts up as the remaining ticks fall, e.g. left=4 with partial 0.5 gives
        // 6.5. No remaining ticks gives 10.
        state.anim.unfold = left > 0 ? Math.max(0, 10 - left + partialTick) : 10;
        // Hit time rises as hurtTime counts down, e.g. hurtTime 7 gives 3 plus partialTick. 100
        // means not hurt.
        state.anim.hit = entity.hurtTime > 0 ? (10 - entity.hurtTime + partialTick) : 100;
        state.anim.age = entity.tickCount + partialTick;
        // rider is always false here, so the model always picks the idle animation over the ride
        // one.
        state.anim.rider = false;
    }

    @Override
    protected boolean shouldShowName(ScarecrowEntity entity, double distanceToCameraSq) {
        // A name tag is shown only when a custom name is set and the base rules also allow it.
        return entity.hasCustomName() && super.shouldShowName(entity, distanceToCameraSq);
    }
}
