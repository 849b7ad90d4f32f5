package com.milelor.fwip.client.absurd.motion;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.ModelBones;
import com.milelor.fwip.client.render.ModelPoseHooks;
import com.milelor.fwip.dart.behavior.absurd.motion.DashBeats;
import com.milelor.fwip.dart.behavior.absurd.motion.DoorFrame;
import com.milelor.fwip.dart.behavior.absurd.motion.WrongDoorEntity;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Drives the Wrong Door rush's limb work through three hooks: a render state extractor (body
 * yaw, head and walk animation), a whole-body transform (hop, lean, stretch) and a part-pose
 * hook that classifies the rig and points whatever it can find — arms, paws, or the head alone —
 * at the door's knob.
 *
 * <p>The knob position is recomputed from the {@link WrongDoorEntity} and its renderer's angle
 * each frame, so nothing extra needs to be synced.
 */
final class DoorDashPoses {
    private DoorDashPoses() {}

    enum Hands { ARMS, FOLDED, PAW, HEAD, BODY }

    /** Last classified hand family per entity id. */
    private static final Int2ObjectOpenHashMap<Hands> HANDS = new Int2ObjectOpenHashMap<>();

    private static final Vector3f AIM = new Vector3f();
    private static final Vector3f TMP = new Vector3f();
    private static final PoseStack SCRATCH = new PoseStack();
    private static final Quaternionf Q = new Quaternionf();
    private static final Matrix4f INV = new Matrix4f();
    private static final float[] ROT = new float[2];

    /** Bone names tried, in order, when looking for a front paw. */
    private static final List<String> RIGHT_PAWS =
            List.of("rightfrontleg", "frontrightleg", "rightforeleg", "rightfrontfoot");
    private static final List<String> LEFT_PAWS =
            List.of("leftfrontleg", "frontleftleg", "leftforeleg", "leftfrontfoot");

    /** Extra lean at full bend, in degrees. */
    private static final float LEAN_TRAPDOOR_BOW = 38.0F;

    static void init() {
        FwipClient.addRenderStateExtractor(DoorDashPoses::extract);
        ModelPoseHooks.addBodyTransform(DoorDashPoses::body);
        ModelPoseHooks.addPartPose(DoorDashPoses::parts);
    }

    static void clear() {
        HANDS.clear();
        DashPose.clear();
    }

    // ---------------- body state: the vanilla animation reads it for us ----------------

    private static void extract(Entity entity, EntityRenderState state, float pt) {
        if (!(entity instanceof LivingEntity living) || !(state instanceof LivingEntityRenderState ls)) return;
        DashPose p = DashPose.of(entity.getId(), living.tickCount + pt, pt);
        if (p == null) return;
        // Pin the body yaw toward the dash direction and drive the walk cycle's position and
        // speed, so the renderer's own leg animation supplies the whirl and the sprint.
        if (p.hold > 0.0F) ls.bodyRot = Mth.rotLerp(p.hold, ls.bodyRot, p.bodyYaw);
        if (p.headHold) {
            ls.yRot = p.headYaw;
            ls.xRot = p.headPitch;
        }
        // For a positive phase this adds the remainder only. A phase of 20 adds 20 - 2 * 9.4315 =
        // 1.137. A negative phase keeps its sign under Java's %.
        if (p.whirlPhase != 0.0F) ls.walkAnimationPos += p.whirlPhase % 9.4315F;
        if (p.stride > 0.0F) ls.walkAnimationSpeed = Math.max(ls.walkAnimationSpeed, p.stride);
    }

    // ---------------- whole body: hop, lean, stretch ----------------

    private static void body(LivingEntityRenderState state, @Nullable EntityVisual visual, PoseStack ps) {
        if (visual == null) return;
        DashPose p = DashPose.cached(visual.id);
        if (p == null) {
            // The stale family is dropped once the dash ends. The isEmpty check skips the hash
            // lookup in the common idle case.
            if (!HANDS.isEmpty()) HANDS.remove(visual.id);
            return;
        }
        float s = Math.max(0.001F, state.scale);
        float w = state.boundingBoxWidth;
        float h = state.boundingBoxHeight;
        // Scale the lean by the bounding box's aspect: tall rigs lean fully, squat ones down to 0.2.
        float tall = Mth.clamp((h / Math.max(0.05F, w) - 0.8F) / 1.2F, 0.2F, 1.0F);
        float lean = p.lean * tall + p.bend * LEAN_TRAPDOOR_BOW * tall;
        // Squat rigs that lean less get lengthened along z instead.
        float longer = (1.0F - tall) * 0.012F * Math.max(0.0F, p.lean);
        // The hop is divided by the render scale. toModel subtracts the same p.hop / s.
        if (p.hop != 0.0F) ps.translate(0.0F, p.hop / s, 0.0F);
        // The family comes from the last parts() call for this id. It is null until then, so the
        // wind-up below is skipped on the first frame.
        Hands hands = HANDS.get(visual.id);
        // Rigs without any limb or head to work with: wind up backward while reaching, then
        // lunge the whole body forward during the fling.
        if (hands == Hands.BODY && (p.stage == DashBeats.Stage.REACH || p.stage == DashBeats.Stage.FLING)) {
            float wind = -0.15F * Math.min(1.0F, p.reach);
            float bump = p.stage == DashBeats.Stage.REACH
                    ? wind : Mth.lerp(p.yank, wind, 0.0F) + 0.35F * Mth.sin(Mth.PI * p.yank);
            ps.translate(0.0F, 0.0F, -bump * w / s);
        }
        if (lean != 0.0F) ps.rotateDegrees(Axis.XP, -lean);
        float st = p.stretch;
        if (st != 0.0F || longer != 0.0F) {
            // With st = 0.2 the factors are 0.9, 1.2, 0.9, a volume of 0.972, so the body roughly
            // keeps its bulk.
            ps.scale(1.0F - st * 0.5F, 1.0F + st, 1.0F - st * 0.5F + longer);
        }
    }

    // ---------------- limbs: classify, then point what we have ----------------

    private static void parts(EntityModel<?> model, ModelBones bones, LivingEntityRenderState state, EntityVisual v) {
        DashPose p = DashPose.cached(v.id);
        if (p == null) return;
        Hands hands = classify(bones);
        if (HANDS.get(v.id) != hands) HANDS.put(v.id, hands);

        ModelBones.Bone head = bones.head();
        // The head pop is a part scale, not a pose.
        if (head != null) {
            if (p.headPop > 0.0F) {
                float k = 1.0F + p.headPop;
                head.part.xScale *= k;
                head.part.yScale *= k;
                head.part.zScale *= k;
            }
            if (p.headRoll != 0.0F) head.part.zRot += p.headRoll * Mth.DEG_TO_RAD;
        }

        // The door-knob target, recomputed from the door at its interpolated angle.
        Vec3 knob = knob(p, state);
        boolean aimed = knob != null && (p.reach > 0.0F || p.letGo > 0.0F);

        // AIM and ROT are shared scratch buffers, overwritten on every call. Read them only within
        // this parts() pass.
        if (aimed) toModel(knob, state, v, p, AIM);

        switch (hands) {
            case ARMS -> arms(bones, p, aimed);
            case FOLDED -> folded(bones, p);
            case PAW -> paws(bones, p, aimed);
            case HEAD -> {
                if (aimed && head != null) {
                    // The push uses r up to 1.2, so up to 3.0 units. The look weight is capped at
                    // 1.
                    float r = Mth.clamp(p.reach, 0.0F, 1.2F) * (1.0F - p.letGo);
                    look(head, AIM, Math.min(1.0F, r));
                    head.part.z -= 2.5F * r;          // push the head toward the knob
                    head.part.xRot -= 0.7F * p.letGo; // tip it down on letting go
                }
            }
            case BODY -> { /* handled by the body transform */ }
        }
        // HEAD rigs already turned the head above, so they are skipped here.
        if (aimed && head != null && hands != Hands.HEAD) {
            // Rigs with a working limb also glance at the knob.
            look(head, AIM, Math.min(1.0F, p.reach) * (1.0F - 0.6F * p.letGo));
        }

        legs(bones, p);
    }

    /** First match wins: arms, crossed arms, front paw, head, otherwise the whole body. */
    static Hands classify(ModelBones b) {
        // Only the right arm is checked. A rig with both a right arm and crossed arms counts as
        // ARMS, and arms() hides the crossed ones while busy.
        if (b.arm(false) != null) return Hands.ARMS;
        if (b.crossedArms() != null) return Hands.FOLDED;
        if (paw(b, false) != null) return Hands.PAW;
        if (b.head() != null) return Hands.HEAD;
        return Hands.BODY;
    }

    private static ModelBones.@Nullable Bone paw(ModelBones b, boolean left) {
        for (String n : (left ? LEFT_PAWS : RIGHT_PAWS)) {
            ModelBones.Bone bone = b.named(n);
            if (bone != null) return bone;
        }
        return null;
    }

    // ---------------- the three hand families ----------------

    private static void arms(ModelBones bones, DashPose p, boolean aimed) {
        ModelBones.Bone right = bones.arm(false);
        ModelBones.Bone left = bones.arm(true);
        ModelBones.Bone folded = bones.crossedArms();

        // Swap crossed arms for separate ones as soon as any arm pose is active.
        boolean busy = p.armsOut > 0.0F || p.shrug > 0.0F || p.pump > 0.0F || p.brace > 0.0F
                || p.reach > 0.0F || p.letGo > 0.0F || p.diveArms > 0.0F;
        // The visible check means the swap runs at most once per pass.
        if (folded != null && folded.part.visible && busy) {
            folded.part.visible = false;
            if (right != null) right.part.visible = true;
            if (left != null) left.part.visible = true;
        }

        for (int i = 0; i < 2; i++) {
            ModelBones.Bone b = (i == 0) ? right : left;
            if (b == null) continue;
            ModelPart a = b.part;
            // This mirrors z rotations, so the left arm flares to the other side.
            float out = (i == 0) ? 1.0F : -1.0F;

            // Arms out, flaring further when armsOut goes past 1.
            if (p.armsOut > 0.0F) {
                float k = Math.min(1.0F, p.armsOut);
                // With armsOut 1 the target is 1.6 rad. With armsOut 1.5 it is 1.6 + 0.4 * 0.5 * 4
                // = 2.4 rad.
                a.zRot = Mth.lerp(k, a.zRot, out * (1.6F + 0.4F * Math.max(0.0F, p.armsOut - 1.0F) * 4.0F));
                a.xRot = Mth.lerp(k, a.xRot, -0.2F);
                a.yRot = Mth.lerp(k, a.yRot, 0.0F);
            }
            if (p.shrug > 0.0F) {
                a.zRot = Mth.lerp(Math.min(1.0F, p.shrug), a.zRot, out * 0.95F);
                a.xRot = Mth.lerp(Math.min(1.0F, p.shrug), a.xRot, -0.55F);
                a.yRot = Mth.lerp(Math.min(1.0F, p.shrug), a.yRot, out * 0.4F);
            }
            if (p.pump > 0.0F) {
                a.xRot += -0.25F * p.pump;
            }
            if (p.brace > 0.0F) {
                // Bracing: arms raised forward.
                a.xRot = Mth.lerp(p.brace, a.xRot, -1.55F);
                a.zRot = Mth.lerp(p.brace, a.zRot, out * 0.35F);
            }

            if (i == 0 && aimed) {
                aim(b, AIM, ROT);
                float r = Mth.clamp(p.reach, 0.0F, 1.15F);
                a.xRot = lerpAngle(Math.min(1.0F, r), a.xRot, ROT[0]);
                a.zRot = lerpAngle(Math.min(1.0F, r), a.zRot, ROT[1]);
                // Reach 1.15 adds a further -0.09 rad of pitch.
                if (r > 1.0F) a.xRot += (r - 1.0F) * -0.6F; // overreach past the knob
                a.yRot = Mth.lerp(Math.min(1.0F, r), a.yRot, 0.0F);
            }
            if (i == 0 && p.letGo > 0.0F) {
                // Letting go: the right arm swings out to the side.
                float k = Math.min(1.2F, p.letGo);
                a.xRot = Mth.lerp(k, a.xRot, -0.75F);
                a.zRot = Mth.lerp(k, a.zRot, 1.35F);
            }
            if (i == 1 && (p.reach > 0.0F || p.letGo > 0.0F)) {
                // The off arm follows partway through the reach and the let-go.
                float k = Math.min(1.0F, Math.max(p.reach, p.letGo));
                a.zRot = Mth.lerp(k * 0.6F, a.zRot, out * 0.45F);
                a.xRot = Mth.lerp(k * 0.6F, a.xRot, 0.25F);
            }
            if (p.diveArms > 0.0F) {
                // Diving: both arms swept forward over the head.
                a.xRot = Mth.lerp(Math.min(1.0F, p.diveArms), a.xRot, -2.75F);
                a.zRot = Mth.lerp(Math.min(1.0F, p.diveArms), a.zRot, out * 0.12F);
            }
        }
    }

    /** Crossed arms move as one part: tilt them forward and push them out for each pose term. */
    private static void folded(ModelBones bones, DashPose p) {
        ModelBones.Bone b = bones.crossedArms();
        if (b == null) return;
        ModelPart a = b.part;
        // The terms are additive. The reach term fades as letGo rises, and the letGo term fades as
        // the dive takes over.
        a.xRot += -0.5F * Math.min(1.0F, p.armsOut) - 0.35F * p.shrug
                - 0.95F * Math.min(1.0F, p.reach) * (1.0F - p.letGo)
                - 1.3F * p.letGo * (1.0F - p.diveArms) - 1.2F * p.diveArms
                - 0.6F * p.brace;
        a.z += -1.8F * Math.min(1.0F, p.reach) * (1.0F - p.letGo);
        // At 1.9 rad per tick, one wobble takes about 3.3 ticks.
        if (p.pump > 0.0F) a.xRot += Mth.sin(p.age * 1.9F) * 0.25F * p.pump;
    }

    private static void paws(ModelBones bones, DashPose p, boolean aimed) {
        ModelBones.Bone right = paw(bones, false);
        ModelBones.Bone left = paw(bones, true);
        if (p.brace > 0.0F) {
            if (right != null) right.part.xRot = Mth.lerp(p.brace, right.part.xRot, -0.75F);
            if (left != null) left.part.xRot = Mth.lerp(p.brace, left.part.xRot, -0.75F);
        }
        // Without a right paw, the left paw keeps only the brace. It does not get the dive.
        if (right == null) return;
        ModelPart a = right.part;
        if (aimed) {
            aim(right, AIM, ROT);
            float r = Mth.clamp(p.reach, 0.0F, 1.0F);
            a.xRot = lerpAngle(r, a.xRot, ROT[0]);
            a.zRot = lerpAngle(r, a.zRot, ROT[1]);
        }
        if (p.letGo > 0.0F) a.zRot = Mth.lerp(Math.min(1.0F, p.letGo), a.zRot, 0.9F);
        if (p.diveArms > 0.0F) {
            a.xRot = Mth.lerp(p.diveArms, a.xRot, -1.3F);
            if (left != null) left.part.xRot = Mth.lerp(p.diveArms, left.part.xRot, -1.3F);
        }
    }

    private static void legs(ModelBones bones, DashPose p) {
        // The legs get opposite targets, one forward and one back, for a braced stance.
        if (p.brace <= 0.0F) return; // the walk cycle is never touched otherwise
        ModelBones.Bone r = bones.named("rightleg");
        ModelBones.Bone l = bones.named("leftleg");
        if (r == null) r = bones.named("righthindleg");
        if (l == null) l = bones.named("lefthindleg");
        if (r != null) r.part.xRot = Mth.lerp(p.brace, r.part.xRot, -0.75F);
        if (l != null) l.part.xRot = Mth.lerp(p.brace, l.part.xRot, 0.55F);
    }

    // ---------------- the knob ----------------

    private static @Nullable Vec3 knob(DashPose p, LivingEntityRenderState state) {
        Minecraft mc = Minecraft.getInstance();
        // A negative doorId means the pose has no door.
        if (mc.level == null || p.doorId < 0) return null;
        if (!(mc.level.getEntity(p.doorId) instanceof WrongDoorEntity door)) return null;
        // The partial tick comes from the client's delta tracker, because this hook receives none.
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        return knobOf(door, WrongDoorRenderer.angle(door, pt));
    }

    /** World position of the door's knob at the given swing angle, in degrees. */
    static Vec3 knobOf(WrongDoorEntity door, float angle) {
        DoorFrame f = door.frame();
        double a = Math.toRadians(angle);
        // Knob offset in blocks from the frame's bottom, along right/up/normal.
        double x;
        double y;
        double z;
        // The knob's offset from the hinge is rotated by the swing angle. For a trapdoor the hinge
        // sits 15/16 up: at 0 degrees the knob is 5.5/16 up and 0.05 out, and at 90 degrees it is
        // about 0.99 up and 9.5/16 out.
        if (f.kind().trapdoor()) {
            double dy = -9.5 / 16.0, dz = 0.05;
            x = 0.0;
            y = 15.0 / 16.0 + dy * Math.cos(a) + dz * Math.sin(a);
            z = -dy * Math.sin(a) + dz * Math.cos(a);
        } else {
            // The door hinge sits 6/16 left of the frame's bottom. At 0 degrees the knob is 3.5/16
            // right of the bottom and 0.06 out, and at 90 degrees it is 9.5/16 out along the
            // normal.
            double dx = 9.5 / 16.0, dz = 0.06;
            x = -6.0 / 16.0 + dx * Math.cos(a) - dz * Math.sin(a);
            y = 15.0 / 16.0;
            z = dx * Math.sin(a) + dz * Math.cos(a);
        }
        return f.bottom().add(f.right().scale(x)).add(f.up().scale(y)).add(f.normal().scale(z));
    }

    // ---------------- world point -> model space -> per-part pitch/yaw ----------------

    /** Undo the body rotation, hop, lean, squash-stretch and scale applied by the body
     *  transform, then the vanilla 1.501 model lift, giving the point in model space. */
    private static void toModel(Vec3 world, LivingEntityRenderState state, EntityVisual v,
                                DashPose p, Vector3f out) {
        // This undoes body() in reverse order: body pushes the hop translate, then the lean
        // rotate, then the scale, so a point comes back through hop, lean and scale in turn. Every
        // change to body() must be mirrored here, or limbs aim at the wrong spot.
        double yaw = Math.toRadians(state.bodyRot);
        double ox = world.x - state.x;
        double oy = world.y - state.y;
        double oz = world.z - state.z;
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        // Rotate the offset into the body's yaw frame.
        float lx = (float) (ox * cos + oz * sin);
        float ly = (float) oy;
        float lz = (float) (-ox * sin + oz * cos);
        float s = Math.max(0.001F, state.scale);
        float bx = -lx / s;
        float by = ly / s;
        float bz = -lz / s;
        // Same aspect taper as the body transform.
        float w = state.boundingBoxWidth;
        float h = state.boundingBoxHeight;
        float tall = Mth.clamp((h / Math.max(0.05F, w) - 0.8F) / 1.2F, 0.2F, 1.0F);
        by -= p.hop / s;
        // Undo the lean, then the stretch.
        float lean = (p.lean * tall + p.bend * LEAN_TRAPDOOR_BOW * tall) * Mth.DEG_TO_RAD;
        // body() rotated by -lean about X, so rotating by +lean inverts it.
        if (lean != 0.0F) {
            float c = Mth.cos(lean);
            float sn = Mth.sin(lean);
            float ny = by * c - bz * sn;
            float nz = by * sn + bz * c;
            by = ny;
            bz = nz;
        }
        float st = p.stretch;
        float longer = (1.0F - tall) * 0.012F * Math.max(0.0F, p.lean);
        bx /= 1.0F - st * 0.5F;
        by /= 1.0F + st;
        bz /= 1.0F - st * 0.5F + longer;
        // If the visual sets its own model scale, that scale is used relative to the render scale;
        // otherwise the age scale is used. The 0.001 floor keeps the divisions below finite.
        float k = v.modelScale != 1.0F ? v.modelScale / s : state.ageScale;
        k = Math.max(0.001F, k);
        out.set(-bx / k, 1.501F - by / k, bz / k);
    }

    /** Pitch and roll that point a hanging limb from its pivot at a model-space point, using the
     *  parent chain's current transform via {@link ModelBones#applyLive}. */
    private static void aim(ModelBones.Bone bone, Vector3f target, float[] out) {
        // Pivots are stored in sixteenths of a block, hence the /16 that brings them into the
        // target's units.
        toParent(bone, target, TMP);
        ModelPart p = bone.part;
        float dx = TMP.x - p.x / 16.0F;
        float dy = TMP.y - p.y / 16.0F;
        float dz = TMP.z - p.z / 16.0F;
        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // If the target sits on the pivot, the current pose is kept so atan2 and asin get no
        // zero-length vector.
        if (len < 1.0e-4F) {
            out[0] = p.xRot;
            out[1] = p.zRot;
            return;
        }
        dx /= len;
        dy /= len;
        dz /= len;
        // For a limb hanging along +y: straight down gives 0 pitch and 0 roll. ROT[0] holds xRot
        // and ROT[1] holds zRot.
        out[0] = (float) Math.asin(Mth.clamp(dz, -1.0F, 1.0F));
        out[1] = (float) Math.atan2(-dx, dy);
    }

    /** Turn the head toward a model-space point (-z forward), clamped and blended by weight. */
    private static void look(ModelBones.Bone head, Vector3f target, float weight) {
        if (weight <= 0.0F) return;
        toParent(head, target, TMP);
        ModelPart p = head.part;
        float dx = TMP.x - p.x / 16.0F;
        float dy = TMP.y - p.y / 16.0F;
        float dz = TMP.z - p.z / 16.0F;
        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1.0e-4F) return;
        dx /= len;
        dy /= len;
        dz /= len;
        // Pitch is held to [-1, 1.2] rad and yaw to ±1.3 rad, so the head never turns past the
        // neck. A target straight ahead (-z) gives yaw 0.
        float pitch = Mth.clamp((float) Math.asin(Mth.clamp(dy, -1.0F, 1.0F)), -1.0F, 1.2F);
        float yaw = Mth.clamp((float) Math.atan2(-dx, -dz), -1.3F, 1.3F);
        p.xRot = Mth.lerp(weight, p.xRot, pitch);
        p.yRot = Mth.lerp(weight, p.yRot, yaw);
    }

    /** Rewrite a model-space point into the bone's immediate parent frame. */
    private static void toParent(ModelBones.Bone bone, Vector3f modelPoint, Vector3f out) {
        ModelPart[] chain = bone.chain;
        PoseStack ps = SCRATCH;
        // The shared scratch stack is pushed and reset to identity, then popped. That leaves it as
        // it was for the next call.
        ps.pushPose();
        ps.last().pose().identity();
        // The last chain entry is the bone itself and is skipped. That leaves the parent frame,
        // where the bone's x, y, z pivot lives.
        for (int i = 0; i < chain.length - 1; i++) ModelBones.applyLive(ps, chain[i], Q);
        INV.set(ps.last().pose()).invertAffine();
        ps.popPose();
        INV.transformPosition(modelPoint, out);
    }

    /** Shortest-arc lerp of part rotation values (radians). */
    private static float lerpAngle(float t, float from, float to) {
        // Example: from 3.0 to -3.0 rad the raw difference is -343.8 degrees, which wraps to
        // +16.2. The part turns about 0.28 rad through π instead of the long way.
        return from + Mth.wrapDegrees((to - from) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD * t;
    }
}
