package com.milelor.fwip.client.absurd.stagefright;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.client.mind.KeyframeAnimation;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.ModelBones;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageAttack;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageEntity;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageFrightDart;
import com.milelor.fwip.stuck.BodyPart;

import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Keyframe poses for the stage show: the performer's body transform and arm/head poses, sampled from
 * {@link KeyframeAnimation}s against the stage's phase and attack stamps, and the audience members'
 * arm and head poses.
 */
final class StagePoses {
    private StagePoses() {
    }

    // Shared scratch poses, refilled for each performer frame.
    private static final KeyframeAnimation.Pose BODY = new KeyframeAnimation.Pose();
    private static final KeyframeAnimation.Pose LEFT = new KeyframeAnimation.Pose();
    private static final KeyframeAnimation.Pose RIGHT = new KeyframeAnimation.Pose();
    private static final KeyframeAnimation.Pose HEAD = new KeyframeAnimation.Pose();
    /** The performer arm pose's weight for the current frame — 1 in a strike window, eased at edges. */
    private static float armWeight;

    /**
     * Full weight mid-window with 4-tick linear ramps at the requested edges, clamped to [0, 1].
     */
    static float edge(float t, float len, boolean ramping, boolean left) {
        // Example: len 30, t 2 gives 2/4 = 0.5 with ramping, and t 28 gives (30 - 28)/4 = 0.5 with
        // left. Outside [0, len] the weight clamps to 0.
        float w = 1f;
        if (ramping) w = Math.min(w, t / 4f);
        if (left) w = Math.min(w, (len - t) / 4f);
        return Mth.clamp(w, 0f, 1f);
    }

    /**
     * Fills the scratch poses for the performer this frame: the bow, the attack wind-up, the attack
     * itself, or the tada after an attack. Returns whether any pose applies.
     */
    private static boolean performerPose(StageView v, float pt, float ageInTicks) {
        // All four poses and the weight are cleared first, so nothing from an earlier performer or
        // frame survives a false return or a strike that samples only some parts.
        BODY.reset();
        LEFT.reset();
        RIGHT.reset();
        HEAD.reset();
        armWeight = 0f;
        StageEntity s = v.stage;
        StageFrightDart d = v.cfg();
        byte phase = s.phase();
        if (phase == 2) {
            // The bow: stretched over bowTicks from the phase start.
            float t = v.since(s.phaseStart(), pt);
            // Without a config the bow lasts 30 ticks.
            int bow = d == null ? 30 : d.bowTicks.i();
            KeyframeAnimation a = StageView.anim("stage_bow");
            if (a == null || t > bow) return false;
            // Stage time is rescaled onto the animation. With bow 30 and a 20-tick animation, t 15
            // samples at 10. The max keeps a zero bowTicks from dividing by zero.
            sample(a, t * a.length() / Math.max(1, bow));
            armWeight = edge(t, bow, true, true);
            return true;
        }
        if (phase != 1) return false;
        StageAttack.Kind k = s.attack();
        // A strike stamp older than the telegraph stamp means the latest telegraph has not struck
        // yet, so this is the wind-up.
        if (k != null && s.strikeStart() < s.telegraphStart()) {
            // The wind-up, stretched over the telegraph time.
            KeyframeAnimation a = StageView.anim("stage_windup");
            if (a == null) return false;
            float tele = d == null ? 30f : Math.max(1, d.telegraphTicks.i());
            float tt = v.since(s.telegraphStart(), pt);
            sample(a, tt * a.length() / tele);
            // This ramps in only, so the arms stay at full weight up to the strike.
            armWeight = edge(tt, tele, true, false);
            return true;
        }
        if (k != null) {
            // The strike itself, timed from the strike stamp.
            float t = v.since(s.strikeStart(), pt);
            // Full weight holds for the whole strike, even when its animation is missing.
            armWeight = 1f;
            switch (k) {
                case CHARGE -> {
                    KeyframeAnimation a = StageView.anim("stage_charge");
                    if (a != null) sample(a, t);
                }
                case SLAM -> {
                    KeyframeAnimation a = StageView.anim("stage_slam");
                    if (a != null) sample(a, t);
                }
                case SPIN -> {
                    // Two full turns, eased, over spinTicks.
                    float len = d == null ? 10f : Math.max(1, d.spinTicks.i());
                    float p = Mth.clamp(t / len, 0f, 1f);
                    // Smoothstep easing. At p 0.5 it gives 0.5 * 0.5 * 2 = 0.5, so the turn is 360
                    // degrees.
                    BODY.ry = 720f * (p * p * (3f - 2f * p));
                    KeyframeAnimation a = StageView.anim("stage_spin");
                    if (a != null) {
                        // The spin animation drives only the arms. The body turn comes from the
                        // formula above, and the head stays reset.
                        a.apply("left_arm", t, LEFT);
                        a.apply("right_arm", t, RIGHT);
                    }
                }
            }
            return true;
        }
        // Between attacks: the tada after the last strike ended, within the pause or the animation length.
        int end = s.strikeEnd();
        int pause = d == null ? 10 : d.aiPauseTicks.i();
        // end < 0 means no strike has ended yet. end must also be later than the telegraph stamp,
        // or a new attack is pending.
        if (end >= 0 && end > s.telegraphStart()) {
            float t = v.since(end, pt);
            KeyframeAnimation tada = StageView.anim("stage_tada");
            // The tada window is the longer of the pause and the animation. Past the animation's
            // length, edge() returns 0, so the arms get the last pose added on top.
            if (tada != null && t >= 0f && t < Math.max(pause, tada.length())) {
                sample(tada, t);
                armWeight = edge(t, tada.length(), false, true);
                return true;
            }
        }
        return false;
    }

    private static void sample(KeyframeAnimation a, float t) {
        a.apply("body", t, BODY);
        a.apply("left_arm", t, LEFT);
        a.apply("right_arm", t, RIGHT);
        a.apply("head", t, HEAD);
    }

    // --- 1. the body envelope -----------------------------------------------------------------------

    /**
     * Applies the performer's body pose to the whole entity: offset, tilt about a chest-height pivot,
     * turn about Y, and scale.
     */
    static void bodyTransform(LivingEntityRenderState state, @Nullable EntityVisual visual, PoseStack ps) {
        if (visual == null) return;
        StageView v = StageClient.ofPerformer(visual.id);
        if (v == null || !performerPose(v, visual.partialTick, state.ageInTicks)) return;
        // The scale is floored so a zero scale never divides. Offsets come in sixteenths of a
        // block, divided by the scale, with Z negated.
        float s = Math.max(0.001f, state.scale);
        ps.translate(BODY.px / 16f / s, BODY.py / 16f / s, -BODY.pz / 16f / s);
        // Tilts pivot at 0.45 of the bounding box height.
        float pivot = state.boundingBoxHeight * 0.45f / s;
        // Translating up, tilting, then translating back makes X and Z tilts pivot at that height.
        // The Y turn afterwards is about the entity origin.
        ps.translate(0f, pivot, 0f);
        if (BODY.rx != 0f) ps.rotateDegrees(Axis.XP, -BODY.rx);
        if (BODY.rz != 0f) ps.rotateDegrees(Axis.ZP, -BODY.rz);
        ps.translate(0f, -pivot, 0f);
        if (BODY.ry != 0f) ps.rotateDegrees(Axis.YP, BODY.ry);
        if (BODY.sx != 1f || BODY.sy != 1f || BODY.sz != 1f) ps.scale(BODY.sx, BODY.sy, BODY.sz);
    }

    // --- 2. the parts --------------------------------------------------------------------------------

    /**
     * Poses arms and head: an audience member's from its own poses, otherwise the performer's from the
     * current show pose.
     */
    static void partPose(EntityModel<?> model, ModelBones bones, LivingEntityRenderState state, EntityVisual visual) {
        StageView.Member m = StageClient.member(visual.id);
        if (m != null) {
            // An audience member is posed only from its own poses and is never treated as the
            // performer.
            apply(bones, m.leftArm, m.rightArm, m.head, m.armWeight);
            return;
        }
        StageView v = StageClient.ofPerformer(visual.id);
        // This samples the performer pose again rather than relying on what bodyTransform left in
        // the scratch poses.
        if (v == null || !performerPose(v, visual.partialTick, state.ageInTicks)) return;
        apply(bones, LEFT, RIGHT, HEAD, armWeight);
    }

    private static void apply(ModelBones bones, KeyframeAnimation.Pose left, KeyframeAnimation.Pose right,
            KeyframeAnimation.Pose head, float w) {
        arm(arm(bones, true), left, w);
        arm(arm(bones, false), right, w);
        ModelBones.Bone h = bones.head();
        // The head is always added on top and is never weighted.
        if (h != null) rotate(h.part, head);
    }

    /**
     * The arm part: the recognized arm bone first, otherwise the first candidate for that arm.
     */
    private static @Nullable ModelPart arm(ModelBones bones, boolean left) {
        ModelBones.Bone b = bones.arm(left);
        if (b != null) return b.part;
        List<ModelBones.Bone> c = bones.candidates(left ? BodyPart.LEFT_ARM : BodyPart.RIGHT_ARM);
        return c.isEmpty() ? null : c.get(0).part;
    }

    /** Lerps the part toward the pose by the weight; with no weight the pose is added on top. */
    private static void arm(@Nullable ModelPart p, KeyframeAnimation.Pose pose, float w) {
        if (p == null) return;
        if (w <= 0f) {
            rotate(p, pose);
            return;
        }
        // Example: xRot 0 toward rx 90 at weight 0.5 lands at about 0.785 rad.
        p.xRot = Mth.lerp(w, p.xRot, pose.rx * Mth.DEG_TO_RAD);
        p.yRot = Mth.lerp(w, p.yRot, pose.ry * Mth.DEG_TO_RAD);
        p.zRot = Mth.lerp(w, p.zRot, pose.rz * Mth.DEG_TO_RAD);
    }

    private static void rotate(@Nullable ModelPart p, KeyframeAnimation.Pose pose) {
        if (p == null) return;
        // Zero components leave the part's rotation untouched.
        if (pose.rx != 0f) p.xRot += pose.rx * Mth.DEG_TO_RAD;
        if (pose.ry != 0f) p.yRot += pose.ry * Mth.DEG_TO_RAD;
        if (pose.rz != 0f) p.zRot += pose.rz * Mth.DEG_TO_RAD;
    }
}
