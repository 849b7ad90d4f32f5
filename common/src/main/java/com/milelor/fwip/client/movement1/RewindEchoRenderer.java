package com.milelor.fwip.client.movement1;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.client.render.FwipRenderStateHolder;
import com.milelor.fwip.dart.behavior.movement.RewindEcho;
import com.milelor.fwip.mixin.client.LivingEntityRendererInvoker;
import com.milelor.fwip.mixin.movement1.client.LivingRendererGhostInvoker;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws Rewind's pale copy of its source entity. The source's own renderer draws it, from a render
 * state extracted once, when the echo is first seen, and replayed every frame with the dart's
 * visual and the source's labels blanked out. Living sources are drawn as a translucent tinted
 * ghost; sources that cannot be frozen draw nothing.
 */
public final class RewindEchoRenderer extends EntityRenderer<RewindEcho, RewindEchoRenderer.State> {
    /** Echo entity id -> frozen copy of the source's render state. Entries whose echo is gone
     * are dropped in {@link #tick(Minecraft)}. */
    private static final Int2ObjectMap<Frozen> FROZEN = new Int2ObjectOpenHashMap<>();

    /**
     * renderer is the source's own renderer; only it may be handed this state.
     */
    record Frozen(EntityRenderState state, EntityRenderer<?, ?> renderer) {
    }

    public static final class State extends EntityRenderState {
        /** Null when the source could not be frozen; nothing is drawn then. */
        @Nullable Frozen frozen;
        /**
         * 1 means fully visible, 0 means gone.
         */
        float fade = 1.0F;
    }

    public RewindEchoRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(RewindEcho echo, State state, float partialTicks) {
        super.extractRenderState(echo, state, partialTicks);
        // A successful freeze is kept for the echo's life. A failed one (null) is not stored, so
        // it is tried again each frame until the source is loaded.
        Frozen frozen = FROZEN.get(echo.getId());
        if (frozen == null) {
            frozen = freeze(echo);
            if (frozen != null) {
                FROZEN.put(echo.getId(), frozen);
            }
        }
        state.frozen = frozen;
        // Fades out over the echo's life.
        state.fade = 1.0f - Mth.clamp((echo.tickCount + partialTicks) / Math.max(1, echo.life()), 0.0f, 1.0f);
        if (frozen != null) {
            // Pin the frozen state to the echo's position and light for this frame.
            EntityRenderState s = frozen.state();
            // The frozen state is one shared object, so position, light and camera distance are
            // overwritten each frame from the echo's own state.
            s.x = state.x;
            s.y = state.y;
            s.z = state.z;
            s.lightCoords = state.lightCoords;
            s.distanceToCameraSq = state.distanceToCameraSq;
        }
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        Frozen frozen = state.frozen;
        if (frozen == null) {
            return;
        }
        // Raw type, because the renderer's state type is only known at runtime.
        EntityRenderer renderer = frozen.renderer();
        Vec3 off = renderer.getRenderOffset(frozen.state());
        poseStack.pushPose();
        poseStack.translate(off.x, off.y, off.z);
        // Only living renderers get the translucent ghost; any other pairing is drawn with the
        // source renderer's normal submit.
        if (renderer instanceof LivingEntityRenderer livingRenderer
                && frozen.state() instanceof LivingEntityRenderState livingState) {
            submitGhost(livingRenderer, livingState, state.fade, poseStack, collector);
        } else {
            renderer.submit(frozen.state(), poseStack, collector, camera);
        }
        poseStack.popPose();
    }

    /** LivingEntityRenderer's body pass, redone with a translucent, pale-tinted render type. The
     * protected setup-rotations and scale steps are reached through invoker mixins. */
    private static void submitGhost(LivingEntityRenderer renderer,
                                    LivingEntityRenderState state,
                                    float fade, PoseStack poseStack,
                                    SubmitNodeCollector collector) {
        float scale = state.scale;
        poseStack.scale(scale, scale, scale);
        ((LivingRendererGhostInvoker) renderer)
                .fwip$setupRotations(state, poseStack, state.bodyRot, scale);
        // The same flip and 1.501 drop as the living renderer's body pass, so the ghost lines up
        // with where the source would draw.
        poseStack.scale(-1.0f, -1.0f, 1.0f);
        ((LivingEntityRendererInvoker) renderer).fwip$scale(state, poseStack);
        poseStack.translate(0.0f, -1.501f, 0.0f);
        EntityModel model = renderer.getModel();
        model.setupAnim(state);

        // Alpha follows the fade; nearly invisible frames are skipped.
        int alpha = (int) (RewindEchoRenderer.PALE_ALPHA * Mth.clamp(fade, 0.0f, 1.0f));
        if (alpha <= 2) {
            return;
        }
        collector.submitModel(model, state, poseStack,
                RenderTypes.entityTranslucent(renderer.getTextureLocation(state)),
                15728880,
                OverlayTexture.pack(PALE_WHITE, false),
                ARGB.color(alpha, 225, 238, 255),
                null, 0);
    }

    /**
     * Alpha at full fade, out of 255.
     */
    private static final float PALE_ALPHA = 150.0f;
    private static final float PALE_WHITE = 0.65f;

    private static @Nullable Frozen freeze(RewindEcho echo) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return null;
        }
        // The source is looked up by id only at freeze time. A source that is not loaded or not
        // living gives null.
        Entity src = level.getEntity(echo.sourceId());
        if (src instanceof LivingEntity source) {
            EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
            EntityRenderer renderer = dispatcher.getRenderer(source);
            if (renderer == null) {
                return null;
            }
            // Captured at partial tick 1, so the copy shows the source's pose at that tick and
            // keeps it.
            EntityRenderState s = renderer.createRenderState(source, 1f);
            // The copy must not pick up the source's labels or its dart visual.
            s.nameTag = null;
            s.scoreText = null;
            s.leashStates = null;
            s.displayFireAnimation = false;
            s.outlineColor = 0;
            s.isInvisible = true;
            if (s instanceof LivingEntityRenderState l) {
                l.isInvisibleToPlayer = false;
                l.hasRedOverlay = false;
                l.deathTime = 0.0f; // no death tilt on the copy
            }
            if (s instanceof FwipRenderStateHolder holder) {
                holder.fwip$setVisual(null);
            }
            return new Frozen(s, renderer);
        }
        return null;
    }

    /** Drops cached states whose echo is no longer present. Runs on the client tick. */
    static void tick(Minecraft mc) {
        // Removal is only needed while something is cached.
        if (FROZEN.isEmpty()) {
            return;
        }
        ClientLevel level = mc.level;
        if (level == null) {
            // Without a level no echo can still exist, so the whole cache goes.
            FROZEN.clear();
            return;
        }
        FROZEN.keySet().removeIf(id -> {
            Entity entity = level.getEntity(id);
            // An entry stays only while its id still resolves to a RewindEcho that is not removed.
            return !(entity instanceof RewindEcho echo) || echo.isRemoved();
        });
    }

    static void clear() {
        FROZEN.clear();
    }
}
