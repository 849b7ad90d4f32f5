package com.milelor.fwip.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.pull.PullPhase;
import com.milelor.fwip.stuck.BodyPart;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Maps a {@link PullPhase} onto the puller's bones. */
final class PullPoses {

    private PullPoses() {}

    private static final float REACH_OVERSHOOT = 1.4F;
    private static final float JERK_OVERSHOOT = 2.2F;
    private static final float HOLD_RECOIL = 0.12F;
    private static final float TUG_JERK = 0.42F;
    private static final float TREMBLE = 0.035F;
    private static final float SHAKE_AMP = 0.32F;

    /** Scratch state, reused across calls. */
    private static final Vector3f AIM = new Vector3f();
    /**
     * These scratch objects are shared static state, so apply must never run from two threads at
     * once or re-enter itself.
     */
    private static final Vector3f TMP = new Vector3f();
    private static final Vector3f YANK = new Vector3f();
    private static final PoseStack SCRATCH = new PoseStack();
    private static final Quaternionf Q = new Quaternionf();
    private static final Matrix4f INV = new Matrix4f();
    private static final float[] ROT = new float[2]; // x, z

    static void apply(EntityModel<?> model, ModelBones bones, LivingEntityRenderState state, EntityVisual v) {
        float w = v.pullBlend();
        // A blend weight this small would not visibly move any bone, so the pose work is skipped.
        if (w <= 0.001F) return;

        PullPhase phase = v.blendPhase();
        // When no pull is active, the last progress and arm are kept so the pose can fade out as
        // the blend weight falls.
        float t = v.pull != null ? v.pull.progress(v.partialTick) : v.lastProgress;
        boolean left = v.pull != null ? v.pullLeftArm : v.lastPullLeftArm;
        float side = left ? 1F : -1F; // +1 = the puller's LEFT arm reaches out, -1 = right

        if (v.hasAim) {
            // Guards against dividing by a zero or negative model scale.
            float ms = Math.max(0.001F, v.modelScale);
            // This flips y around 1.501 and negates z. With aimLocal (0, 1.0, 0.5) and scale 1,
            // AIM becomes (0, 0.501, -0.5).
            AIM.set(v.aimLocal.x / ms, 1.501F - v.aimLocal.y / ms, -v.aimLocal.z / ms);
        } else {
            AIM.set(side * 0.1F, 0.55F, -0.35F); // just ahead of the puller's middle
        }
        boolean restrict = phase.restrictsPuller();
        BodyPart.Group group = v.aimPart.group();

        ModelBones.Bone head = bones.head();
        ModelBones.Bone body = bones.body();
        ModelBones.Bone arm = bones.arm(left);
        ModelBones.Bone otherArm = bones.arm(!left);
        ModelBones.Bone crossed = bones.crossedArms();

        // Per-phase curves:
        //  reach — the 0..1+ arm extension toward the aim point (>1 = past fully-extended),
        //  jerk  — how far the arm swings from the aim point towards the yank point,
        //  look  — how hard the head tracks the aim point.
        float reach;
        float jerk = 0F;
        float look;
        switch (phase) {
            case REACT -> {
                reach = 0F;
                look = Ease.inOutCubic(Ease.span(t, 0.3F, 1F)); // turn the head first, then react
            }
            case REACH -> {
                reach = Ease.outBack(t, REACH_OVERSHOOT); // fast arm swing with a little overshoot
                look = 1F;
            }
            case GRIP -> {
                reach = 1F + tremble(t, v.ageInTicks); // hold at full extension with a subtle vibration
                look = 1F;
            }
            case JERK -> {
                reach = 1F;
                jerk = Ease.inBack(t, JERK_OVERSHOOT); // quick tug past the aim point (reels in)
                look = 1F;
            }
            case HOLD -> {
                reach = 1F - Ease.inOutCubic(Ease.span(t, 0.7F, 1F)); // let go only at the very end
                jerk = HOLD_RECOIL * (1F - Ease.outElastic(Ease.span(t, 0F, 0.5F))); // elastic recoil
                look = 1F - Ease.inOutCubic(Ease.span(t, 0.7F, 1F)) * 0.6F;
            }
            case TUG_FAIL -> {
                // Blocked tug: two quick yanks that fall back each time.
                reach = 1F;
                jerk = TUG_JERK * Ease.bump(Ease.span(t, 0.08F, 0.42F))
                        + TUG_JERK * Ease.bump(Ease.span(t, 0.55F, 0.9F));
                look = 1F;
            }
            case SWIPE -> {
                reach = 1F; // the swipe curve lives in swipe()
                look = 1F;
            }
            case SHAKE -> {
                reach = 0F;
                look = 0.4F;
            }
            default -> {
                reach = 0F;
                look = 0F;
            }
        }
        // Every curve is scaled by the blend weight so the pose eases in and out with the pull.
        reach *= w;
        jerk *= w;
        look *= w;

        if (head != null && look > 0F) lookAt(head, AIM, look, group, side);

        boolean armless = arm == null && crossed == null;
        // A restricting phase with neither arms nor crossed arms still gets a visible reaction
        // through the body.
        if (phase == PullPhase.SHAKE || (restrict && armless)) {
            // Shake phase, or no arms to move: shake the body instead.
            shake(body != null ? body.part : bones.root, t, w, v.ageInTicks);
        } else if (phase == PullPhase.SWIPE && arm != null) {
            swipe(arm, body, AIM, t, w, side); // wind-up, strike, elastic return
        } else if (arm != null) {
            // After the swap, crossed.part.visible is false, so this block runs only on the first
            // frame with a real reach.
            if (crossed != null && crossed.part.visible && reach > 0.001F) {
                // Swap the crossed-arms part for real arms to reach with.
                crossed.part.visible = false;
                arm.part.visible = true;
                if (otherArm != null) otherArm.part.visible = true;
            }
            reach(arm, AIM, reach, jerk, side, group);
            if (otherArm != null) balance(otherArm, reach, side, group);
            if (group == BodyPart.Group.BODY && body != null && reach > 0F) {
                // This is added on top of the current yRot rather than lerped, so it stacks with
                // any existing turn.
                body.part.yRot += side * 0.16F * reach; // turn the body with the reaching arm
            }
        } else if (crossed != null) {
            crossedArms(crossed.part, reach, jerk, group, side);
        }
    }

    /** Subtle grip vibration, growing with {@code t}. */
    private static float tremble(float t, float age) {
        return TREMBLE * t * Mth.sin(age * 2.7F);
    }

    /** Turns the head toward the aim point (in the parent's frame), weighted by {@code weight}. */
    private static void lookAt(ModelBones.Bone head, Vector3f aim, float weight, BodyPart.Group group, float side) {
        ModelPart p = head.part;
        toParent(head, aim, TMP);
        // Part offsets are in 1/16 units, while AIM is in whole model units.
        float dx = TMP.x - p.x / 16F;
        float dy = TMP.y - p.y / 16F;
        float dz = TMP.z - p.z / 16F;
        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length direction would divide by zero and give NaN angles.
        if (len < 1e-4F) return;
        dx /= len;
        dy /= len;
        dz /= len;
        float pitch = (float) Math.asin(Mth.clamp(dy, -1F, 1F));
        float yaw = (float) Math.atan2(-dx, -dz); // face = (-sin yaw, -cos yaw)

        if (group == BodyPart.Group.HEAD) {
            // Aiming at the head itself: use a fixed tilt instead of looking at it.
            pitch = -0.25F;
            yaw = side * 0.35F;
            // zRot only changes when the aim is at the head itself.
            p.zRot = Mth.lerp(weight, p.zRot, side * 0.3F);
        }
        pitch = Mth.clamp(pitch, -1.0F, 1.05F); // the neck is limited too
        yaw = Mth.clamp(yaw, -1.2F, 1.2F);
        p.xRot = Mth.lerp(weight, p.xRot, pitch);
        p.yRot = Mth.lerp(weight, p.yRot, yaw);
    }

    /**
     * Swing the arm to point at the aim point, with an extension offset for jerk: positive jerk
     * TOWARDS {@code YANK} (the pull), negative AWAY from it.
     */
    private static void reach(ModelBones.Bone arm, Vector3f aim, float reach, float jerk, float side, BodyPart.Group group) {
        // A negative jerk with no reach also returns here, so a pull-away alone never moves the
        // arm.
        if (reach <= 0.0005F && jerk <= 0.0005F) return;
        ModelPart p = arm.part;
        toParent(arm, aim, TMP);
        aimAngles(p, TMP, ROT);
        float ax = ROT[0];
        float az = ROT[1];

        YANK.set(aim).add(side * 0.55F, -0.45F, -0.5F); // yank point, offset from the aim point
        toParent(arm, YANK, TMP);
        aimAngles(p, TMP, ROT);
        float yx = ROT[0];
        float yz = ROT[1];

        // Jerk may go slightly away from the yank point (-0.3) or past it (1.2).
        float kk = Mth.clamp(jerk, -0.3F, 1.2F);
        float tx = ax + (yx - ax) * kk;
        float tz = az + (yz - az) * kk;
        // Small per-group adjustments.
        switch (group) {
            case HEAD -> tz += side * 0.18F;
            case BODY -> tz -= side * 0.08F;
            case ARM -> tx -= 0.12F;
            case LEG -> tx += 0.1F;
            default -> {}
        }

        // When rr is above 1, lerpAngle extrapolates past the target, which gives the overshoot.
        // yRot below is capped at 1 so it never overshoots.
        float rr = Mth.clamp(reach, 0F, 1.15F);
        p.xRot = lerpAngle(rr, p.xRot, tx);
        p.zRot = lerpAngle(rr, p.zRot, tz);
        p.yRot = Mth.lerp(Math.min(1F, rr), p.yRot, side * 0.12F);
    }

    /** Poses the free arm while the other one reaches. */
    private static void balance(ModelBones.Bone other, float reach, float side, BodyPart.Group group) {
        if (reach <= 0.0005F) return;
        ModelPart p = other.part;
        float r = Math.min(1F, reach);
        switch (group) {
            case HEAD -> p.zRot = Mth.lerp(r, p.zRot, -side * 0.2F);
            case BODY -> p.xRot = Mth.lerp(r * 0.6F, p.xRot, 0.15F);
            case ARM -> {
                p.xRot = Mth.lerp(r, p.xRot, -0.6F);
                p.zRot = Mth.lerp(r, p.zRot, -side * 0.75F);
            }
            case LEG -> p.xRot = Mth.lerp(r, p.xRot, -0.35F);
            default -> {}
        }
    }

    /**
     * The swipe: wind-up back (ease-out, t 0..0.35), the snap down onto the aim point
     * (ease-in, 0.35..0.6), an elastic return (0.6..1) — with a turn of the body.
     */
    private static void swipe(ModelBones.Bone arm, ModelBones.Bone body, Vector3f aim, float t, float w, float side) {
        ModelPart p = arm.part;
        toParent(arm, aim, TMP);
        aimAngles(p, TMP, ROT);
        float strikeX = ROT[0];
        float strikeZ = ROT[1];
        float windX = -2.7F; // the arm rises ~155° from rest
        float windZ = side * 0.55F; // cocked away from the target
        float x;
        float z;
        if (t < 0.35F) {
            float a = Ease.outCubic(t / 0.35F);
            x = Mth.lerp(a, p.xRot, windX);
            z = Mth.lerp(a, p.zRot, windZ);
        } else if (t < 0.6F) {
            float a = Ease.inQuad((t - 0.35F) / 0.25F); // accelerating strike
            x = Mth.lerp(a, windX, strikeX + 0.7F); // past the aim point
            z = Mth.lerp(a, windZ, strikeZ - side * 0.35F);
        } else {
            float a = Ease.outElastic((t - 0.6F) / 0.4F);
            // The return springs back toward the arm's current pose, not toward the strike.
            x = Mth.lerp(a, strikeX + 0.7F, p.xRot);
            z = Mth.lerp(a, strikeZ - side * 0.35F, p.zRot);
        }
        p.xRot = Mth.lerp(w, p.xRot, x);
        p.zRot = Mth.lerp(w, p.zRot, z);
        if (body != null) {
            body.part.yRot += side * 0.35F * Ease.bump(Ease.span(t, 0.3F, 0.8F)) * w; // weight shift into the swing
        }
    }

    /** Adjusts the existing crossed-arms pose in place (lift and turn, scaled by reach and jerk) instead of swapping poses. */
    private static void crossedArms(ModelPart p, float reach, float jerk, BodyPart.Group group, float side) {
        // This switch has no default, so it covers every Group constant. Adding a constant means
        // adding a case here.
        float lift = switch (group) {
            case HEAD -> -1.15F;
            case BODY -> -0.4F;
            case ARM -> -0.55F;
            case LEG -> 0.65F;
        };
        reach = Mth.clamp(reach, 0F, 1.15F);
        p.xRot += lift * reach - 0.35F * Mth.clamp(jerk, -0.3F, 1.2F);
        p.yRot += side * (0.25F * reach + 0.3F * Mth.clamp(jerk, 0F, 1.2F));
        // z is in 1/16 units, so at full jerk this moves the part by 1.5 of them.
        p.z += -1.5F * Mth.clamp(jerk, 0F, 1.2F); // moved with the jerk
    }

    /** The ┐(￣ヘ￣)┌ nothing-I-can-do shake, decaying with the phase. */
    private static void shake(ModelPart part, float t, float w, float age) {
        // decay falls from 1 at t=0 to 0 at t=1. The z sway makes 4.5 cycles over the phase and
        // the y sway makes 3.
        float decay = 1F - Ease.inQuad(t);
        part.zRot += Mth.sin(t * Mth.PI * 9F) * SHAKE_AMP * decay * w;
        part.yRot += Mth.sin(t * Mth.PI * 6F + 1.3F) * 0.16F * decay * w;
        part.xRot += Mth.sin(age * 1.9F) * 0.04F * decay * w; // idle sway
    }

    /** The (xRot, zRot) a modelled arm must hold to point at {@code target} (parent frame). */
    private static void aimAngles(ModelPart p, Vector3f target, float[] out) {
        float dx = target.x - p.x / 16F;
        float dy = target.y - p.y / 16F;
        float dz = target.z - p.z / 16F;
        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // When the target sits on the pivot there is no direction to aim, so the current angles
        // are kept.
        if (len < 1e-4F) {
            out[0] = p.xRot;
            out[1] = p.zRot;
            return;
        }
        dx /= len;
        dy /= len;
        dz /= len;
        // A target straight down (+y) gives (0, 0), so the resting arm points along +y.
        out[0] = (float) Math.asin(Mth.clamp(dz, -1F, 1F));
        out[1] = (float) Math.atan2(-dx, dy);
    }

    /** Transform {@code modelPoint} from model space into the bone's parent frame. */
    private static void toParent(ModelBones.Bone bone, Vector3f modelPoint, Vector3f out) {
        ModelPart[] chain = bone.chain;
        // Reading chain[0] assumes the chain is never empty. With at most the parent and the bone,
        // an identity parent means its frame equals model space.
        if (chain.length <= 2 && isIdentity(chain[0])) {
            out.set(modelPoint); // short chain with an identity transform: nothing to undo
            return;
        }
        PoseStack ps = SCRATCH;
        ps.pushPose();
        ps.last().pose().identity();
        // The last chain entry is the bone itself and is left out, so only its ancestors are
        // applied.
        for (int i = 0; i < chain.length - 1; i++) {
            ModelBones.applyLive(ps, chain[i], Q);
        }
        // The pose is inverted before popPose, and INV keeps the result.
        INV.set(ps.last().pose()).invertAffine();
        ps.popPose();
        INV.transformPosition(modelPoint, out);
    }

    private static boolean isIdentity(ModelPart p) {
        return p.x == 0F && p.y == 0F && p.z == 0F
                && p.xRot == 0F && p.yRot == 0F && p.zRot == 0F
                && p.xScale == 1F && p.yScale == 1F && p.zScale == 1F;
    }

    /**
     * Wraps the difference to the short way round. From 3.0 to -3.0 rad the raw step is -6.0 rad
     * (-343.8°), which wraps to 16.2°, a step of about +0.28 rad times t.
     */
    private static float lerpAngle(float t, float from, float to) {
        return from + Mth.wrapDegrees((to - from) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD * t;
    }
}
