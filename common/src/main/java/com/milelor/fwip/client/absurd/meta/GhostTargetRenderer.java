package com.milelor.fwip.client.absurd.meta;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.dart.behavior.absurd.meta.GhostTargetEntity;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * Draws a {@link GhostTargetEntity} as a bobbing translucent model without a shadow. Once hit,
 * it spins up faster every tick and fades out.
 */
public final class GhostTargetRenderer extends EntityRenderer<GhostTargetEntity, GhostTargetRenderer.State> {

    static final Identifier MODEL = Fwip.id("absurd_meta/ghost_target");
    static final Identifier TEXTURE = Fwip.id("textures/entity/absurd_meta/ghost_target.png");

    public static final class State extends EntityRenderState {
        /** Age in ticks + partial tick, offset by the target's index so no two bob in sync. */
        float age;
        float yaw;
        /** Ticks since the target was hit, or −1 while it isn't. */
        float hit = -1f;
    }

    public GhostTargetRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(GhostTargetEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Index 2 runs 26 ticks ahead of index 0.
        state.age = entity.tickCount + partialTick + entity.index() * 13f;
        state.yaw = entity.getYRot();
        int id = entity.getId();
        if (entity.isHit()) {
            long now = entity.level().getGameTime();
            // Records the game time of the first frame that sees the hit; later frames measure
            // from it.
            if (!HIT_SINCE.containsKey(id)) HIT_SINCE.put(id, now);
            state.hit = (now - HIT_SINCE.get(id)) + partialTick;
        } else {
            // Not hit (any more) — the next hit starts the timer anew.
            HIT_SINCE.remove(id);
            state.hit = -1f;
        }
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector node, CameraRenderState camera) {
        // Stays at 1 until hit, then falls linearly over 20 ticks: hit = 10 gives 0.5.
        float disc = state.hit < 0f ? 1f : 1f - Mth.clamp(state.hit / 20f, 0f, 1f);
        // This also skips super.submit, so nothing of the target is drawn.
        if (disc <= 0.02f) return; // fully faded
        pose.pushPose();
        // Raised half a block, bobbing ±0.1 with a period of roughly 79 ticks.
        pose.translate(0f, 0.5f + Mth.sin(state.age * 0.08f) * 0.1f, 0f);
        // +180 turns the model to face along its yaw.
        pose.rotate(Axis.YP.rotationDegrees(180f - state.yaw));
        if (state.hit >= 0f) {
            // Once hit, the spin gets faster with every tick.
            pose.rotate(Axis.YP.rotationDegrees(state.hit * state.hit * 2f));
        }
        // Applied after the rotations so the model turns about its centre.
        pose.translate(-0.5f, -0.5f, -0.5f); // the model is laid out on the block grid
        // Alpha peaks at 215 of 255 and follows disc down.
        int fade = net.minecraft.util.ARGB.color(Mth.floor(215f * disc), 0xFF, 0xFF, 0xFF);
        FwipModels.getOrMissing(MODEL, 12f).submit(pose, node, RenderTypes.entityTranslucent(TEXTURE),
                null, false, null, 15728880, OverlayTexture.NO_OVERLAY,
                fade, state.outlineColor);
        pose.popPose();
        super.submit(state, pose, node, camera);
    }

    static void tick(long now) {
        // Prunes only every 100 game ticks, and only ids whose entity has left the level.
        if (now % 100 != 0 || HIT_SINCE.isEmpty()) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            HIT_SINCE.keySet().removeIf(id -> level.getEntity(id) == null);
        }
    }

    static void clear() {
        HIT_SINCE.clear();
    }

    /**
     * Keyed by target entity id; the value is the game time the hit was first rendered.
     */
    private static final Int2LongOpenHashMap HIT_SINCE = new Int2LongOpenHashMap();
}
