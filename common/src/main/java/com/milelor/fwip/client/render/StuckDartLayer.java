package com.milelor.fwip.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.model.DartModels;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.config.ClientPrefs;
import com.milelor.fwip.config.ClientValues;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.mixin.client.ModelPartAccessor;
import com.milelor.fwip.pull.PullPhase;
import com.milelor.fwip.stuck.StuckDart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Quaternionf;

/**
 * Draws darts lodged in a mob, picking up the renderer's own model-space transform so they always
 * match its pose, scale, and flip.
 *
 * <p>Each dart is bound to the model part it hit, or to the model root when no part fits. The
 * dart held in hand during a pull is drawn here as well.
 */

public final class StuckDartLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends RenderLayer<S, M> {

    /**
     * Optional extra geometry to draw alongside a stuck dart of a given type, in the dart's
     * local space. Cost when nothing is registered: an {@code isEmpty} check.
     */
    @FunctionalInterface
    public interface StuckExtra {
        /**
         * Submits extra geometry for the dart. Must leave the pose stack balanced, since it runs
         * inside the dart's own push / pop bracket.
         */
        void submit(
                StuckDart dart,
                PoseStack poseStack,
                SubmitNodeCollector collector,
                int light,
                LivingEntityRenderState state
        );
    }

    /**
     * Keyed by type id, one entry per type.
     */
    private static final Map<Identifier, StuckExtra> EXTRAS = new HashMap<>();

    /** Register extra stuck-dart geometry for a type. Last registration wins. */
    public static void registerExtra(DartType type, StuckExtra fn) {
        EXTRAS.put(type.id(), fn);
    }

    /** Hides individual stuck darts on a host. */
    @FunctionalInterface
    public interface StuckHider {
        /** True to skip drawing {@code dart} on {@code host}. */
        boolean hides(StuckDart dart, EntityVisual host);
    }

    /**
     * Checked in registration order; the first hider returning true wins.
     */
    private static final List<StuckHider> HIDERS = new ArrayList<>();

    public static void registerHider(StuckHider hider) {
        HIDERS.add(hider);
    }

    private final LivingEntityRenderer<?, S, M> renderer;
    private final Quaternionf scratch = new Quaternionf();
    private final Binder binder;

    /** Resolves a dart's binding; the layer's own binder goes through this renderer. */
    @FunctionalInterface
    interface Binder {
        StuckBinding bind(StuckDart dart, ModelBones bones, LivingEntityRenderState state,
                          DartModels.Visual visual, EntityVisual owner, int generation);
    }

    public StuckDartLayer(LivingEntityRenderer<?, S, M> renderer) {
        super(renderer);
        this.renderer = renderer;
        // Captures this renderer, so bindings use its own scale() override.
        this.binder = (d, bones, state, visual, owner, gen) ->
                StuckBinding.bind(d, bones, renderer, state, visual, owner, gen);
    }

    /** Creates the layer for a renderer whose generics are unknown to the caller. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static RenderLayer<?, ?> create(LivingEntityRenderer<?, ?, ?> renderer) {
        return new StuckDartLayer(renderer);
    }

    /**
     * Entity types (or model classes, without a type) whose stuck darts failed to draw, so each
     * failure is logged once at debug.
     */
    private static final Set<Object> FAILED = ConcurrentHashMap.newKeySet();

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state,
                       float yRot, float xRot) {
        EntityVisual v = FwipRenderStateHolder.of(state);
        if (v == null || !ClientValues.Visuals.STUCK_DARTS.on()) {
            return;
        }
        List<StuckDart> list = v.stuck;
        if (list.isEmpty() && v.held == null) {
            return;
        }
        // Skip entities beyond the configured range.
        double stuckRange = ClientPrefs.Look.STUCK_RANGE.d();
        // A range of 0 or less disables the cull. Distances are compared squared, so a range of 32
        // means 1024.
        if (stuckRange > 0 && state.distanceToCameraSq > stuckRange * stuckRange) {
            return;
        }
        // Remembered so a throw mid-draw can unwind to it and hand back a balanced stack.
        PoseStack.Pose top = poseStack.last();
        try {
            submitDarts(poseStack, collector, light, state, v, list);
        } catch (RuntimeException ex) {
            while (poseStack.last() != top && !poseStack.isEmpty()) {
                poseStack.popPose();
            }
            // Log the model class too, so the failure can be traced.
            Object type = state.entityType != null ? state.entityType : getParentModel().getClass();
            if (FAILED.add(type)) {
                Fwip.LOGGER.debug("Fwip: could not draw stuck darts on {} ({}): {}",
                        type, getParentModel().getClass().getName(), ex.toString());
            }
        }
    }

    private void submitDarts(PoseStack poseStack, SubmitNodeCollector collector, int light, S state,
                             EntityVisual v, List<StuckDart> list) {
        M model = getParentModel();
        ModelBones bones = ModelBones.of(model, state.entityType);
        submitStuck(poseStack, collector, light, state, v, list, bones, binder, scratch);
        if (v.held != null) {
            submitHeld(poseStack, collector, light, state, model, bones, v);
        }
    }

    /**
     * Draws the lodged darts, binding each one on first use or when its binding has gone stale.
     */
    static void submitStuck(PoseStack poseStack, SubmitNodeCollector collector, int light,
                            LivingEntityRenderState state, EntityVisual v, List<StuckDart> list,
                            ModelBones bones, Binder binder, Quaternionf scratch) {
        int gen = FwipModels.generation();
        // The level is only read for the impact squash.
        long now = Long.MIN_VALUE;
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && ClientPrefs.Look.IMPACT_SQUASH.on()) {
            now = level.getGameTime();
        }
        // Draw only the newest STUCK_MAX darts; a cap of zero or less draws everything.
        int max = ClientPrefs.Look.STUCK_MAX.i();
        // For example, 10 darts with a cap of 6 skip 4 and draw indices 4 to 9.
        int skip = max > 0 ? Math.max(0, list.size() - max) : 0;
        for (int i = skip; i < list.size(); i++) {
            StuckDart d = list.get(i);
            if (inHand(v, d) || hidden(d, v)) {
                continue;
            }
            DartModels.Visual dv = DartModels.get(d.dartType(), d.barbed());
            StuckBinding b = v.bindings.get(d.serial());
            // Bindings are re-resolved when the bone snapshot, model generation, bone visibility
            // or lookup mode changed.
            if (b == null || !b.valid(bones, gen)) {
                b = binder.bind(d, bones, state, dv, v, gen);
                v.bindings.put(d.serial(), b);
            }
            poseStack.pushPose();
            // A null bone draws relative to the model root pose.
            if (b.bone != null) {
                ModelBones.applyChain(poseStack, b.bone.chain, scratch);
            }
            // b.local already carries the scale compensation along with translate/rotate.
            poseStack.mulPose(b.local);
            // Draw-time sink correction: replay the ratio between bind scale and drawn scale around
            // the sunk depth so the dart keeps its depth across a scale change. NaN -> skipped.
            float drawn = Math.max(0.001F, state.scale);
            // A NaN never equals drawn, so the explicit NaN check is what skips live bindings.
            if (b.bindScale != drawn && !Float.isNaN(b.bindScale)) {
                // For example, bound at 1.0 and drawn at 2.0 gives f = 0.5. Scaling about z = sink
                // keeps the sunk point fixed.
                float f = b.bindScale / drawn;
                float sink = DartModels.sinkFraction() * dv.length();
                poseStack.translate(0.0F, 0.0F, sink);
                poseStack.scale(f, f, f);
                poseStack.translate(0.0F, 0.0F, -sink);
            }
            // Impact squash: a brief wobble off the dart's stuckAt age. Outside the window
            // the pose is untouched.
            if (now != Long.MIN_VALUE) {
                // Age is in ticks, including the partial tick. Early ages down to -3 clamp to the
                // start of the curve.
                float age = (now - d.stuckAt()) + v.partialTick;
                if (age > -3.0F && age < 8.0F) {
                    float s = Ease.impactSquash(Math.max(0.0F, age) / 8.0F);
                    // At full strength the dart widens by 12% and shortens by 22% along Z.
                    float w = 1.0F + 0.12F * s;
                    poseStack.scale(w, w, 1.0F - 0.22F * s);
                }
            }
            dv.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor,
                    DartModels.stuckGlows(d));
            // The isEmpty check skips the map lookup when nothing is registered.
            if (!EXTRAS.isEmpty()) {
                StuckExtra extra = EXTRAS.get(d.dartType());
                if (extra != null) extra.submit(d, poseStack, collector, light, state);
            }
            poseStack.popPose();
        }
        // Drop cached bindings of darts that are gone.
        if (v.bindings.size() > list.size()) {
            pruneBindings(v, list);
        }
    }

    /** Whether this stuck dart is being pulled and is drawn in the hand instead. */
    private static boolean inHand(EntityVisual host, StuckDart d) {
        ClientState.PullAnim p = ClientState.pullOnHost(host.id);
        if (p == null || p.serial() != d.serial()) {
            return false;
        }
        return switch (p.phase()) {
            case JERK, HOLD -> true;
            // From halfway through these phases the dart is in the hand.
            case SWIPE, SHAKE -> p.progress(host.partialTick) >= 0.5F;
            default -> false;
        };
    }

    private static boolean hidden(StuckDart d, EntityVisual host) {
        for (int i = 0; i < HIDERS.size(); i++) {
            if (HIDERS.get(i).hides(d, host)) {
                return true;
            }
        }
        return false;
    }

    private static void pruneBindings(EntityVisual v, List<StuckDart> list) {
        v.bindings.keySet().removeIf(serial -> {
            for (StuckDart d : list) {
                if (d.serial() == serial) return false;
            }
            return true;
        });
    }

    /**
     * The dart held in hand during the pull. Armed models with a visible arm use
     * ArmedModel.translateToHand; everything else falls back to a fixed spot on the arm,
     * crossed arms or body cube.
     */
    private void submitHeld(PoseStack poseStack, SubmitNodeCollector collector, int light,
                            S state, M model, ModelBones bones, EntityVisual v) {
        StuckDart d = v.held;
        if (d == null) {
            return;
        }
        DartModels.Visual dv = DartModels.get(d.dartType(), d.barbed());
        // Undo the model scale so the dart draws at world size.
        float comp = 1.0F / Math.max(0.001F, v.modelScale);
        HumanoidArm arm = v.pullLeftArm ? HumanoidArm.LEFT : HumanoidArm.RIGHT;

        poseStack.pushPose();
        boolean placed = false;
        ModelBones.Bone armBone = bones.arm(v.pullLeftArm);
        if (model instanceof ArmedModel armed
                && state instanceof ArmedEntityRenderState
                && armBone != null && armBone.visible()) {
            armed.translateToHand(state, arm, poseStack);
            // Nudge from the hand anchor to the grip point.
            poseStack.translate(v.pullLeftArm ? 0.0625F : -0.0625F, 0.625F, -0.0625F);
            placed = true;
        } else {
            // Visible arm first, then crossed arms, then the body; the dart sits at the top
            // centre of the bone's first cube.
            ModelBones.Bone b = armBone != null && armBone.visible() ? armBone : bones.crossedArms();
            if (b == null || !b.visible()) {
                b = bones.body();
            }
            if (b != null) {
                ModelBones.applyChain(poseStack, b.chain, scratch);
                List<ModelPart.Cube> cubes = ((ModelPartAccessor) b.part).fwip$cubes();
                if (!cubes.isEmpty()) {
                    ModelPart.Cube c = cubes.get(0);
                    // Centre of the first cube in X and Z, at its maxY edge. For example, X from
                    // -4 to 4 gives 0, and maxY 12 gives 0.75. Z is pulled 0.05 toward -Z.
                    poseStack.translate((c.minX + c.maxX) / 32.0F, c.maxY / 16.0F,
                            (c.minZ + c.maxZ) / 32.0F - 0.05F);
                }
                placed = true;
            }
        }
        if (placed) {
            // Turn the tip (-Z) toward (0, 0.55, -0.83).
            poseStack.rotate(scratch.rotationTo(0, 0, -1, 0, 0.55f, -0.83f));
            poseStack.scale(comp, comp, comp);
            // Center the dart on the hand anchor so it pivots about the dart's middle.
            poseStack.translate(0, 0, -dv.length() * 0.5F);
            dv.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor,
                    DartModels.stuckGlows(d));
        }
        poseStack.popPose();
    }

    /** Whether a pull should replace the stuck dart with its held copy this frame. */
    static boolean showsInHand(ClientState.PullAnim p, float partialTick) {
        boolean result;
        switch (p.phase()) {
            case JERK, HOLD -> result = true;
            case SWIPE, SHAKE -> {
                result = p.progress(partialTick) >= 0.5F;
            }
            default -> {
                result = false;
            }
        }
        // Never for an idle pull.
        return result && p.phase() != PullPhase.NONE;
    }
}
