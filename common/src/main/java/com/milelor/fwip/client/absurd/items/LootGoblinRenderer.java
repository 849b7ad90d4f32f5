package com.milelor.fwip.client.absurd.items;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.dart.behavior.absurd.items.LootGoblinEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;

/** Loot goblin: its body is the carried item, with head, arms and legs fitted around that item's
 *  bounds, and a sack on its back that grows with the number of stolen stacks. */
public final class LootGoblinRenderer
        extends LivingEntityRenderer<LootGoblinEntity, LootGoblinRenderer.State, LootGoblinModel> {

    /** Largest extent of the body item, in blocks. */
    private static final float BODY_SIZE = 0.52F;

    private final ItemModelResolver items; // resolves whatever model the carried stack wears

    /** Raw render state handed from extraction to submit: the animator snapshot + the carried item's
     *  resolved quad state + stack count. */
    public static final class State extends LivingEntityRenderState {
        public final LootGoblinModel.Anim anim = new LootGoblinModel.Anim();
        // The carried item, drawn as the goblin's body.
        public final ItemStackRenderState body = new ItemStackRenderState();
        public int stacks;
    }

    public LootGoblinRenderer(EntityRendererProvider.Context context) {
        // 0.3 is the shadow radius.
        super(context, new LootGoblinModel(), 0.3F);
        this.items = context.getItemModelResolver();
        this.addLayer(new Parts(this)); // the body item and the limbs placed around it
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public Identifier getTextureLocation(State state) {
        return LootGoblinModel.texture();
    }

    @Override
    public void extractRenderState(LootGoblinEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        this.items.updateForLiving(
                state.body,
                entity.bodyItem(),
                ItemDisplayContext.GROUND,
                entity);
        state.stacks = entity.stacks();
        final LootGoblinModel.Anim anim = state.anim;
        anim.age = entity.tickCount + partialTick;
        anim.walkPos = state.walkAnimationPos; // vanilla limb cycle
        anim.walkSpeed = state.walkAnimationSpeed;
        anim.fleeing = entity.fleeing();
        anim.sprout = entity.tickCount + partialTick;
        final ClientLevel level = Minecraft.getInstance().level;
        // Without a client level the clock reads 0, so any stamp above 1 comes out negative and is
        // reset below.
        final long now = level == null ? 0L : level.getGameTime();
        // The stamp is compared with the game time cut to its low 30 bits plus 1. For example,
        // time 1000, grab 995 and partialTick 0.5 give 6.5 ticks since the grab.
        final int grab = entity.grabTime();
        // the grab time is stamped on the wrapped world clock; 100 means "no grab in progress"
        anim.grab = grab > 0 ? (now & 0x3FFFFFFFL) + 1L - grab + partialTick : 100F;
        // A stamp ahead of the local clock gives a negative elapsed time, which is treated like no
        // grab.
        if (anim.grab < 0F) {
            anim.grab = 100F;
        }
        final int collapse = entity.collapseAge();
        // A negative collapse age means not collapsing. Otherwise the age is interpolated by
        // partialTick.
        anim.collapse = collapse >= 0 ? collapse + partialTick : -1F;
    }

    @Override
    protected boolean shouldShowName(final LootGoblinEntity entity, final double distanceToCameraSq) {
        // Hidden by default. Show only a name tag the player gave it.
        return entity.hasCustomName() && super.shouldShowName(entity, distanceToCameraSq);
    }

    /** Draws the carried item as the body and places head, arms, legs and sack around its bounds. */
    static final class Parts extends RenderLayer<LootGoblinRenderer.State, LootGoblinModel> {
        Parts(final LootGoblinRenderer parent) {
            super(parent);
        }

        @Override
        public void submit(final PoseStack matrices, final SubmitNodeCollector collector,
                           final int light, final LootGoblinRenderer.State state,
                           final float yaw, final float pitch) {
            final LootGoblinModel model = getParentModel();
            final int overlay = LivingEntityRenderer.getOverlayCoords(state, 0F);
            final RenderType type = RenderTypes.entityCutout(LootGoblinModel.texture());
            // Without an item the limbs are fitted around a flat placeholder box.
            final AABB box = state.body.isEmpty() ? new AABB(-0.25, -0.25, -0.03, 0.25, 0.25, 0.03)
                    : state.body.getModelBoundingBox();
            final float longest = (float) Math.max(box.getXsize(), Math.max(box.getYsize(), box.getZsize()));
            // A degenerate, zero-size box keeps scale 1 instead of dividing by almost nothing. A
            // box whose longest side is 0.5 gets 1.04.
            final float scale = longest < 0.0001F ? 1F : BODY_SIZE / longest;
            final float halfH = (float) (box.getYsize() * scale * 0.5);
            final float frontZ = (float) (box.minZ - box.getCenter().z) * scale;
            final float top = halfH;
            // The limbs below are drawn even when there is no item or the body part is hidden.
            if (model.part("body").visible && !state.body.isEmpty()) {
                matrices.pushPose();
                model.enter(matrices, "body");
                matrices.translate(0.5F, 0.21875F + halfH + 0.02F, 0.5F);
                matrices.scale(scale, scale, scale);
                // The last transform reaches the vertices first: the box centre moves to the
                // origin, is scaled, then is lifted, so the item's lower face lands at 0.21875 +
                // 0.02.
                matrices.translate(-box.getCenter().x, -box.getCenter().y, -box.getCenter().z);
                state.body.submit(matrices, collector, light, overlay, state.outlineColor);
                matrices.popPose();
            }
            // Head sits on top of the item, on its front face (model units are 1/16 block).
            final float eyesY = 3.5F + top * 2.0F * 16.0F * 0.72F - 9.5F + 0.32F;
            // frontZ is negative (front face minus centre). Subtracting -0.5999999 and 0.25 nets
            // +0.35 pixels. For the placeholder box this is -0.0312 * 16 + 0.35 ≈ -0.15.
            final float eyesZ = frontZ * 16.0F - -0.5999999F - 0.25F;
            model.submitPart(matrices, collector, "head", type, light, overlay, -1, state.outlineColor,
                    0F, eyesY, eyesZ, 1F);
            // Arms move out to the item's sides.
            final float halfW = (float) (box.getXsize() * scale * 0.5) * 16.0F;
            // Arms leave their rest position only when the item is wider than 8 pixels. A
            // 0.52-wide item gives halfW 4.16, so armOut is 0.16.
            final float armOut = Math.max(0F, halfW - 4.0F);
            model.submitPart(matrices, collector, "left_arm", type, light, overlay, -1, state.outlineColor,
                    -armOut, 0F, 0F, 1F);
            model.submitPart(matrices, collector, "right_arm", type, light, overlay, -1, state.outlineColor,
                    armOut, 0F, 0F, 1F);
            model.submitPart(matrices, collector, "left_leg", type, light, overlay, -1, state.outlineColor,
                    0F, 0F, 0F, 1F);
            model.submitPart(matrices, collector, "right_leg", type, light, overlay, -1, state.outlineColor,
                    0F, 0F, 0F, 1F);
            if (state.stacks > 0) {
                // The sack grows with each stolen stack and hangs behind the item's back face.
                final float sack = 0.7F + Math.min(0.8F, state.stacks * 0.08F);
                final float backZ = (float) (box.maxZ - box.getCenter().z) * scale * 16.0F;
                model.submitPart(matrices, collector, "sack", type, light, overlay, -1, state.outlineColor,
                        0F, 0F, Math.max(0F, backZ - 1.5F), sack);
            }
        }
    }

    static float clamp(float v) {
        return Mth.clamp(v, 0.0F, 1.0F);
    }
}
