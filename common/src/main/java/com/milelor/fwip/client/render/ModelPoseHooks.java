package com.milelor.fwip.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ClientValues;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.registry.FwipTags;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Extension points for model-time posing. */
public final class ModelPoseHooks {
    private ModelPoseHooks() {}

    /** Model classes whose part posing threw once — logged only once. */
    private static final Set<Class<?>> FAILED = ConcurrentHashMap.newKeySet();

    /** Runs after vanilla animated the entire model. */
    public static void afterSetupAnim(Model<?> model, Object state) {
        if (!(state instanceof LivingEntityRenderState living)) return;
        EntityVisual v = FwipRenderStateHolder.of(state);
        if (v == null || !(model instanceof EntityModel<?> em)) return;

        // Registered part poses run for every visual.
        if (!PART_POSES.isEmpty()) partPoses(em, living, v);

        // The rest only applies to pulled, sleeping or blowgun-using entities.
        if (v.pullBlend() <= 0 && !v.sleeping() && !v.usingBlowgun) return;
        try {
            ModelBones bones = ModelBones.of(em, living.entityType);
            if (v.pullBlend() > 0 && ClientValues.Visuals.PULL_ANIMATIONS.on()) {
                // Pull posing runs first. sleepyHead and longBreath then add to the angles it
                // leaves.
                PullPoses.apply(em, bones, living, v);
            }
            if (v.sleeping() && ClientValues.Visuals.SLEEP_POSE.on()) {
                sleepyHead(bones, v.sleepAmount());
            }
            // Long-breath strain posing (humanoid models only).
            if (v.usingBlowgun && v.longBreath > 0
                    && model instanceof HumanoidModel<?> hm
                    && state instanceof HumanoidRenderState hs) {
                longBreath(hm, hs, v);
            }
        } catch (RuntimeException ex) {
            // A model that breaks posing must not crash the game; log once per class.
            if (FAILED.add(model.getClass())) {
                Fwip.LOGGER.debug("Fwip: could not pose model {}: {}",
                        model.getClass().getName(), ex.toString());
            }
        }
    }

    // ── Body transform extension points ──

    /** Post-rotation transform queue. Registrants run in call order; the
     *  visual may be null. */
    @FunctionalInterface
    public interface BodyTransform {
        void apply(LivingEntityRenderState state, @Nullable EntityVisual visual, PoseStack poseStack);
    }

    private static final List<BodyTransform> BODY_TRANSFORMS = new ArrayList<>();

    public static void addBodyTransform(BodyTransform transform) {
        BODY_TRANSFORMS.add(transform);
    }

    /** After the rotations stage: sleep tilt for a living with a visual, then
     *  the registered transform queue. */
    public static void afterSetupRotations(LivingEntityRenderState state, PoseStack poseStack) {
        EntityVisual v = FwipRenderStateHolder.of(state);
        if (v != null) sleepTilt(state, v, poseStack);
        // Transforms run after the sleep tilt, in registration order, even when v is null.
        for (int i = 0; i < BODY_TRANSFORMS.size(); i++) {
            BODY_TRANSFORMS.get(i).apply(state, v, poseStack);
        }
    }

    /** Sleep lay-down: roll onto the side (~80°) with a slight breathing sway
     *  once fully asleep, plus a bounding-box lift so the lying pose does not
     *  sink into the floor. The lift is divided by the render scale. */
    private static void sleepTilt(LivingEntityRenderState state, EntityVisual v, PoseStack poseStack) {
        // Dying entities keep their death roll.
        if (v.sleeping() && !(state.deathTime > 0) && ClientValues.Visuals.SLEEP_POSE.on()) {
            float a = v.sleepAmount();
            if (a <= 0) return;
            // The sway waits until the roll is fully settled, so it never mixes with the easing.
            // It is ±1.6° with a period of about 52 ticks.
            float breathe = a >= 0.999f
                    ? net.minecraft.util.Mth.sin(v.ageInTicks * 0.12f) * 1.6f : 0f;
            float roll = 80f * a + breathe;
            // For example, a width of 0.6 at a roll of 80° lifts 0.6 * 0.42 * sin 80°, about 0.25
            // blocks. The translation happens inside the already scaled stack, hence the division.
            float lift = state.boundingBoxWidth * 0.42f
                    * net.minecraft.util.Mth.sin(roll * Mth.DEG_TO_RAD)
                    / Math.max(0.001f, state.scale);
            poseStack.translate(0, lift, 0);
            poseStack.rotateDegrees(Axis.ZP, roll);
            return;
        }
    }

    /** Sleep hangs the head (~25° at a full drift) and tilts it sideways. */
    private static void sleepyHead(ModelBones bones, float a) {
        ModelBones.Bone head = bones.head();
        if (head == null) return;
        // These are added to the animated angle. At full drift, 0.45 rad is about 26° of droop and
        // 0.12 rad is about 7° of sideways tilt.
        head.part.xRot += 0.45f * a;
        head.part.zRot += 0.12f * a;
    }

    /** First-person long-breath hold: while the local player draws a blowgun
     *  out of water, the held item eases up and tilts, trembling slightly once
     *  the hold is complete. */
    public static void firstPersonLongBreath(InteractionHand hand, ItemStack stack, float partialTick,
            PoseStack poseStack) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null || !p.isUsingItem() || p.getUsedItemHand() != hand || !stack.is(FwipTags.BLOWGUNS)) return;
        if (p.isEyeInFluid(FluidTags.WATER)) return;
        // The floor of 1 avoids dividing by zero when HOLD_TICKS is configured to 0 or less.
        int hold = Math.max(1, CoreValues.LongBreath.HOLD_TICKS.i());
        // With hold 20, 10 ticks used and a partial tick of 0.5, raw is 0.525. raw is capped at 1
        // once the hold is done.
        float raw = Math.min(1f, (p.getTicksUsingItem() + partialTick) / hold);
        float e = Ease.outCubic(Ease.clamp01(raw));
        float strain = raw >= 1f
                ? Mth.sin((p.tickCount + partialTick) * 3.1f) * 0.004f : 0f;
        poseStack.translate(0f, 0.05f * e + strain, 0f);
        poseStack.rotateDegrees(Axis.XP, 7f * e);
    }

    /** Long-breath third-person pose: the using arm raises, the free arm
     *  crosses in to support it, and the head dips slightly. */
    private static void longBreath(HumanoidModel<?> model, HumanoidRenderState state, EntityVisual v) {
        float p = Ease.outCubic(Ease.clamp01(v.longBreath));
        // The hand is resolved through mainArm, so a left-handed entity raises its left arm for
        // the main hand.
        HumanoidArm useArm = state.useItemHand.asArm(state.mainArm);
        ModelPart use = model.getArm(useArm);
        ModelPart other = model.getArm(useArm.getOpposite());
        // Strain trembles the raised arm only once the hold is complete.
        float strain = v.longBreath >= 1f
                ? Mth.sin(v.ageInTicks * 3.1f) * 0.012f : 0;
        use.xRot -= 0.20f * p + strain;
        // The sign mirrors the free arm's yaw so it swings toward the using side.
        float side = useArm == HumanoidArm.RIGHT ? 1f : -1f;
        // The free arm crosses in to support the draw and follows the raised arm.
        other.xRot = Mth.lerp(p * 0.85f, other.xRot, use.xRot + 0.30f);
        other.yRot = Mth.lerp(p * 0.85f, other.yRot, side * 0.55f);
        other.zRot = Mth.lerp(p * 0.60f, other.zRot, 0);
        // Head: concentrate on the shot.
        model.head.xRot -= 0.06f * p;
    }

    // ── Part poses ──

    private static final List<PartPose> PART_POSES = new ArrayList<>();

    /** A registered part pose. Runs after vanilla animation; a thrown pose is
     *  caught and logged once per model class. */
    @FunctionalInterface
    public interface PartPose {
        void apply(EntityModel<?> model, ModelBones bones, LivingEntityRenderState state, EntityVisual v);
    }

    public static void addPartPose(PartPose pose) {
        PART_POSES.add(pose);
    }

    private static void partPoses(EntityModel<?> model, LivingEntityRenderState state, EntityVisual v) {
        try {
            ModelBones bones = ModelBones.of(model, state.entityType);
            // A throwing pose skips every pose registered after it for that frame.
            for (int i = 0; i < PART_POSES.size(); i++) PART_POSES.get(i).apply(model, bones, state, v);
        } catch (RuntimeException ex) {
            // FAILED is shared with afterSetupAnim, so a model class is logged at most once across
            // both paths.
            if (FAILED.add(model.getClass())) {
                Fwip.LOGGER.debug("Fwip: could not pose model {}: {}",
                        model.getClass().getName(), ex.toString());
            }
        }
    }

    // ── First-person arm extension points ──

    /** A pose applied to the empty first-person arm. */
    @FunctionalInterface
    public interface FirstPersonArm {
        void apply(HumanoidArm arm, float partialTick, PoseStack poseStack);
    }

    private static final List<FirstPersonArm> FIRST_PERSON_ARMS = new ArrayList<>();

    public static void addFirstPersonArm(FirstPersonArm pose) {
        FIRST_PERSON_ARMS.add(pose);
    }

    public static void firstPersonEmptyArm(HumanoidArm arm, PoseStack poseStack) {
        if (FIRST_PERSON_ARMS.isEmpty()) return;
        float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        for (int i = 0; i < FIRST_PERSON_ARMS.size(); i++) {
            FIRST_PERSON_ARMS.get(i).apply(arm, pt, poseStack);
        }
    }

    /** A light override for the first-person arm. */
    @FunctionalInterface
    public interface FirstPersonArmLight {
        int light(HumanoidArm arm, int light);
    }

    private static final List<FirstPersonArmLight> FIRST_PERSON_ARM_LIGHTS = new ArrayList<>();

    public static void addFirstPersonArmLight(FirstPersonArmLight light) {
        FIRST_PERSON_ARM_LIGHTS.add(light);
    }

    /** The arm's light, passed through every registered override in
     *  registration order; each receives the previous result. */
    public static int firstPersonArmLight(HumanoidArm arm, int lightCoords) {
        // With no overrides registered, the input light is returned unchanged.
        int light = lightCoords;
        for (int i = 0; i < FIRST_PERSON_ARM_LIGHTS.size(); i++) {
            light = FIRST_PERSON_ARM_LIGHTS.get(i).light(arm, light);
        }
        return light;
    }
}
