package com.milelor.fwip.client.absurd.terrain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.mind.KeyframeAnimation;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.ModelBones;
import com.milelor.fwip.dart.behavior.absurd.terrain.DominoDart;
import com.milelor.fwip.dart.behavior.absurd.terrain.RubberPatch;
import com.milelor.fwip.dart.behavior.absurd.terrain.RubberWorldDart;
import com.milelor.fwip.stuck.BodyPart;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * Client-side poses for the absurd terrain darts: domino toppling, the panic hop on lava ground, the moonwalk lean and the
 * rubber patch sink. Angles and offsets come from the keyframe animations where one is loaded.
 */
final class TerrainPoses {
    private TerrainPoses() {
    }

    /**
     * Shared scratch pose for every animation sample here; each use calls reset() before apply()
     * so no values carry over from another bone or entity.
     */
    private static final KeyframeAnimation.Pose POSE = new KeyframeAnimation.Pose();

    private static @Nullable KeyframeAnimation anim(String name) {
        return KeyframeAnimation.get(Fwip.id(name));
    }

    /* =================================================== body-level =================================================== */

    /**
     * Transforms the whole body on the pose stack for every terrain visual the entity carries.
     */
    static void bodyTransform(LivingEntityRenderState state, @Nullable EntityVisual visual, PoseStack poseStack) {
        if (visual == null) {
            return;
        }

        // A value of 0 means the entity has no domino visual; a nonzero value packs the phase,
        // start time and yaw that DominoDart reads back.
        int domino = ClientState.visual(visual.id, "fwip:domino");
        if (domino != 0) {
            domino(state, visual, domino, poseStack);
        }

        // Each transform below is appended to the same stack, so later ones act in the frame left
        // by the earlier ones.
        if (ClientState.visual(visual.id, "fwip:ground_is_lava") != 0) {
            panicHop(state, visual, poseStack);
        }

        int mw = ClientState.visual(visual.id, "fwip:moonwalk");
        // Bit 0 is the moonwalk flag; bits 8-15 hold the stride read in extract().
        if ((mw & 1) != 0) {
            // A slight forward lean while moonwalking.
            poseStack.rotateDegrees(Axis.XP, 6.0F);
        }

        rubberSink(state, visual, poseStack);
    }

    /**
     * Sinks a grounded living entity into the first rubber patch it stands on, by the dart's sink depth scaled by the patch's
     * current strength.
     */
    private static void rubberSink(LivingEntityRenderState state, EntityVisual vis, PoseStack poseStack) {
        // Cheap exit before any entity lookup when no patch exists on the client.
        if (TerrainClient.PATCHES.isEmpty()) return;

        ClientLevel level = Minecraft.getInstance().level;
        RubberWorldDart dart = RubberWorldDart.get();
        if (level == null || dart == null) return;

        Entity entity = level.getEntity(vis.id);
        if (!(entity instanceof LivingEntity living) || !living.onGround()) return;

        double sink = dart.sink(living);
        if (sink <= 0.0) return;

        // Only the first patch the entity stands on applies, so overlapping patches never add
        // their sinks.
        for (RubberPatch patch : TerrainClient.PATCHES) {
            if (patch.isRemoved() || !patch.isOn(living, 0.35)) continue;

            float blend = TerrainClient.patchStrength(patch, vis.partialTick);
            // Dividing by the render scale keeps the depth in blocks: sink 0.4 at blend 0.5 and
            // scale 2 translates by -0.1. The 0.001 floor avoids dividing by zero.
            poseStack.translate(0.0F, (float) (-sink * blend / Math.max(0.001F, state.scale)), 0.0F);
            return;
        }
    }

    private static void panicHop(LivingEntityRenderState state, EntityVisual vis, PoseStack poseStack) {
        KeyframeAnimation animation = anim("panic_hop");
        // Dying entities do not hop.
        if (animation == null || state.deathTime > 0.0F) return;

        POSE.reset();
        animation.apply("body", vis.ageInTicks, POSE);

        // py is in model pixels; dividing by the render scale keeps the hop height the same in blocks.
        float scale = Math.max(0.001F, state.scale);
        // Example: py 8 at scale 1 lifts the body 0.5 blocks.
        poseStack.translate(0.0F, POSE.py / 16.0F / scale, 0.0F);
        poseStack.scale(POSE.sx, POSE.sy, POSE.sz);
    }

    /**
     * Stiffens (phase 1), topples (phase 2) or raises the body back up (any other phase). The fall pivots around the front edge
     * of the bounding box in the direction given by the visual's yaw.
     */
    private static void domino(LivingEntityRenderState state, EntityVisual vis, int visual, PoseStack poseStack) {
        if (state.deathTime > 0.0F) return;

        int phase = DominoDart.phaseOf(visual);
        // The age includes the partial tick so the pose moves smoothly between ticks.
        float age = DominoDart.ageOf(visual, ClientState.now(), vis.partialTick);
        float angle;

        DominoDart dart = DominoDart.get();

        if (phase == 1) {
            KeyframeAnimation animation = anim("domino_stiffen");
            if (animation == null) return;
            POSE.reset();
            animation.apply("body", age, POSE);
            poseStack.scale(POSE.sx, POSE.sy, POSE.sz);
            return;
        } else if (phase == 2) {
            KeyframeAnimation animation = anim("domino_topple");
            // Falls back to 20 ticks when no dart instance is available.
            float fall = dart != null ? dart.fallTicks.i() : 20;

            // The clip is stretched over the dart's fall time.
            if (animation == null || animation.length() <= 0.0F) {
                // Without a clip the body tips linearly: age 10 of 20 gives -45 degrees.
                angle = -90.0F * Mth.clamp(age / fall, 0.0F, 1.0F);
            } else {
                POSE.reset();
                // The age is capped at the fall time and mapped onto the clip: age 10 of fall 20
                // on a clip of length 2 samples it at 1.
                animation.apply("body", Math.min(age, fall) * animation.length() / fall, POSE);
                angle = POSE.rx;
            }
        } else {
            KeyframeAnimation animation = anim("domino_get_up");
            float rise = dart != null ? dart.getUpTicks.i() : 12;

            if (animation == null || animation.length() <= 0.0F) {
                // The same ramp reversed, from -90 degrees back to 0 over the rise time.
                angle = -90.0F * (1.0F - Mth.clamp(age / rise, 0.0F, 1.0F));
            } else {
                POSE.reset();
                animation.apply("body", Math.min(age, rise) * animation.length() / rise, POSE);
                angle = POSE.rx;
            }
        }

        // Turns into the fall direction, moves the pivot to the front edge, tips, then undoes both
        // moves so only the tip remains. Width 0.6 at scale 1 puts the pivot 0.3 out.
        float rel = DominoDart.yawOf(visual) - state.bodyRot;
        float half = state.boundingBoxWidth * 0.5F / Math.max(0.001F, state.scale);
        poseStack.rotateDegrees(Axis.YP, -rel);
        poseStack.translate(0.0F, 0.0F, -half);
        poseStack.rotateDegrees(Axis.XP, angle);
        poseStack.translate(0.0F, 0.0F, half);
        poseStack.rotateDegrees(Axis.YP, rel);
    }

    /* =================================================== limbs =================================================== */

    /**
     * Poses the model's limb parts: held rigid while a domino, flailing arms while on lava ground.
     */
    static void partPose(EntityModel<?> model, ModelBones bones, LivingEntityRenderState state, EntityVisual vis) {
        int domino = ClientState.visual(vis.id, "fwip:domino");
        if (domino != 0) {
            int phase = DominoDart.phaseOf(domino);
            // Limbs stay fully frozen in phases 1 and 2. In phase 3 the value eases from 1 to 0
            // over the rise time so the limbs regain their animated pose.
            float lift /* 1 = fully frozen */ = 1.0F;
            if (phase == 3) {
                float age = DominoDart.ageOf(domino, ClientState.now(), vis.partialTick);
                DominoDart rule = DominoDart.get();
                float rise = rule != null ? rule.getUpTicks.i() : 12;
                lift = 1.0F - Mth.clamp(age / rise, 0.0F, 1.0F);
            }
            rigid(bones, lift);
            // The domino pose takes precedence; a domino on lava ground does not flail.
            return;
        }

        if (ClientState.visual(vis.id, "fwip:ground_is_lava") != 0) {
            flail(bones, vis);
        }
    }

    private static final BodyPart[] LIMBS = {
            BodyPart.LEFT_ARM, BodyPart.RIGHT_ARM, BodyPart.LEFT_LEG, BodyPart.RIGHT_LEG
    };

    private static void rigid(ModelBones bones, float k) {
        for (BodyPart limb : LIMBS) {
            for (ModelBones.Bone bone : bones.candidates(limb)) {
                // k = 1 snaps to the rigid pose and k = 0 leaves the animated rotation unchanged.
                bone.part.xRot = Mth.lerp(k, bone.part.xRot, 0.0F);
                bone.part.yRot = Mth.lerp(k, bone.part.yRot, 0.0F);
                // The arms are pressed slightly against the body; the legs stay straight.
                float press = limb == BodyPart.LEFT_ARM ? -0.04F : limb == BodyPart.RIGHT_ARM ? 0.04F : 0.0F;
                bone.part.zRot = Mth.lerp(k, bone.part.zRot, press);
            }
        }
        // The head lifts its chin a touch and stops turning.
        ModelBones.Bone head = bones.head();
        if (head != null) {
            head.part.xRot = Mth.lerp(k, head.part.xRot, -0.12F);
            head.part.yRot = Mth.lerp(k, head.part.yRot, 0.0F);
        }
    }

    private static void flail(ModelBones bones, EntityVisual vis) {
        KeyframeAnimation animation = anim("panic_hop");
        if (animation == null) return;

        // arm(false) is used as the right arm and arm(true) as the left.
        ModelBones.Bone right = bones.arm(false);
        ModelBones.Bone left = bones.arm(true);
        if (right != null) {
            POSE.reset();
            animation.apply("right_arm", vis.ageInTicks, POSE);
            // Keyframe angles are in degrees and model part rotations in radians. The arm rotation
            // is overwritten here, not blended.
            right.part.xRot = POSE.rx * Mth.DEG_TO_RAD;
            right.part.yRot = POSE.ry * Mth.DEG_TO_RAD;
            right.part.zRot = POSE.rz * Mth.DEG_TO_RAD;
        }
        if (left != null) {
            POSE.reset();
            animation.apply("left_arm", vis.ageInTicks, POSE);
            left.part.xRot = POSE.rx * Mth.DEG_TO_RAD;
            left.part.yRot = POSE.ry * Mth.DEG_TO_RAD;
            left.part.zRot = POSE.rz * Mth.DEG_TO_RAD;
        }
    }

    /* =================================================== the state/clock seam =================================================== */

    /**
     * Adjusts the extracted render state: while moonwalking the walk cycle runs at a speed derived from the stride stored in
     * bits 8-15 of the visual, and constellation entities render at full brightness.
     */
    static void extract(Entity entity, EntityRenderState state, float partialTick) {
        // Entities without any visual are left untouched.
        if (!(state instanceof LivingEntityRenderState living) || !ClientState.hasAny(entity.getId())) {
            return;
        }

        int mw = ClientState.visual(entity.getId(), "fwip:moonwalk");
        if ((mw & 1) != 0) {
            // The stride is stored in hundredths: 10 gives 0.10, so the speed is 0.4. Strides of
            // 25 or more saturate at 1.
            float stride = ((mw >>> 8) & 0xFF) / 100.0F;
            float speed = Math.min(1.0F, stride * 4.0F);
            living.walkAnimationSpeed = speed;
            // The walk cycle is driven by the tick count, so the legs move at a steady rate
            // whatever the entity's actual motion.
            living.walkAnimationPos = (entity.tickCount + partialTick) * speed;
        }

        if (ClientState.visual(entity.getId(), "fwip:constellation") != 0) {
            // Full-bright packed light.
            state.lightCoords = 15728880;
        }
    }
}
