package com.milelor.fwip.client.absurd.meta;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.mind.KeyframeAnimation;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.ModelBones;
import com.milelor.fwip.client.render.ModelPoseHooks;
import com.milelor.fwip.dart.behavior.absurd.meta.HealthBarDart;
import com.milelor.fwip.stuck.BodyPart;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * The keyframed poses shown for the {@code fwip:health_bar} visual. Each mode plays an animation
 * on the head, body and arms, with separate variants for upright and non-upright mobs:
 *
 * <ul>
 *   <li>1 — {@code hold} (upright) or {@code carry}.</li>
 *   <li>2 — {@code scramble}.</li>
 *   <li>3 — {@code beg} (upright) or {@code beg_paws}; non-upright mobs also lean back onto
 *       their hips.</li>
 *   <li>4 — {@code mope}.</li>
 *   <li>5 — {@code look_up}.</li>
 * </ul>
 *
 * Each pose eases in over {@link #BLEND_TICKS} from the moment the mode changes.
 */
final class MetaPoses {
    private MetaPoses() {
    }

    static final Identifier HOLD = Fwip.id("health_bar_hold");
    static final Identifier CARRY = Fwip.id("health_bar_carry");
    static final Identifier SCRAMBLE = Fwip.id("health_bar_scramble");
    static final Identifier BEG = Fwip.id("health_bar_beg");
    static final Identifier BEG_PAWS = Fwip.id("health_bar_beg_paws");
    static final Identifier MOPE = Fwip.id("health_bar_mope");
    static final Identifier LOOK_UP = Fwip.id("health_bar_look_up");

    /**
     * These names must match the animation's bone names and the cases in bone().
     */
    private static final String[] BONES = {"head", "body", "right_arm", "left_arm"};

    private static final float BLEND_TICKS = 6.0F;
    private static final float SIT_UP = 28.0F; // the sit/beg body pitch backwards, degrees

    /**
     * Which mode each entity is showing, and since when. The animation time is measured from there
     * and restarts whenever the mode changes.
     */
    private static final Int2IntOpenHashMap SHOWN = new Int2IntOpenHashMap();
    private static final Int2LongOpenHashMap SINCE = new Int2LongOpenHashMap();
    /**
     * One scratch pose shared by every bone; it is reset before each apply.
     */
    private static final KeyframeAnimation.Pose POSE = new KeyframeAnimation.Pose();

    static void init() {
        ModelPoseHooks.addPartPose(MetaPoses::parts);
        ModelPoseHooks.addBodyTransform(MetaPoses::body);
    }

    /** Forgets all timers. */
    static void clear() {
        SHOWN.clear();
        SINCE.clear();
    }

    /** Periodically drops the timers of entities no longer showing the health bar. */
    static void tick(long now) {
        // Reaps only every 100 ticks.
        if (now % 100L != 0L) {
            return;
        }
        SHOWN.keySet().removeIf(id -> ClientState.visual(id, "fwip:health_bar") == 0);
        // SINCE follows SHOWN, so both maps drop the same ids.
        SINCE.keySet().removeIf(id -> !SHOWN.containsKey(id));
    }

    /** The client game time, or 0 without a level. */
    private static long now() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? 0L : level.getGameTime();
    }

    /** Animation ticks since this mode started, restarting on every change. */
    private static float since(int id, int vis, float pt) {
        long now = now();
        // A missing id reads as 0 from fastutil's default return value, and 0 is never a shown
        // mode. The containsKey check covers an id kept in SHOWN but lacking a start time.
        if (SHOWN.get(id) != vis || !SINCE.containsKey(id)) {
            SHOWN.put(id, vis);
            SINCE.put(id, now);
        }
        // For example, a mode started at 1000, now 1003 and partial tick 0.5 gives 3.5.
        return now - SINCE.get(id) + pt;
    }

    private static @Nullable Identifier animation(int vis, boolean upright) {
        return switch (vis) {
            case 1 -> upright ? HOLD : CARRY;
            case 2 -> SCRAMBLE;
            case 3 -> upright ? BEG : BEG_PAWS;
            case 4 -> MOPE;
            case 5 -> LOOK_UP;
            default -> null;
        };
    }

    private static void parts(EntityModel<?> model, ModelBones bones, LivingEntityRenderState state,
            EntityVisual visual) {
        int vis = ClientState.visual(visual.id, "fwip:health_bar");
        if (vis == 0) {
            return;
        }
        // Both hooks use the same upright test, so the limb animation and the hip lean agree.
        boolean upright = HealthBarDart.upright(state.boundingBoxWidth, state.boundingBoxHeight);
        Identifier id = animation(vis, upright);
        KeyframeAnimation anim = id == null ? null : KeyframeAnimation.get(id);
        if (anim == null) {
            return;
        }

        // Shared with body(), which passes 3 only while the mode is 3, so the two hooks never
        // reset each other's timer.
        float t = since(visual.id, vis, visual.partialTick);
        // Ease the pose in over BLEND_TICKS with a smoothstep.
        float blend = Mth.clamp(t / BLEND_TICKS, 0.0F, 1.0F);
        // At t = 3 blend is 0.5. At t = 1.5 the linear 0.25 becomes 0.25² × 2.5 ≈ 0.16.
        blend = blend * blend * (3.0F - 2.0F * blend);

        for (String bone : BONES) {
            ModelBones.Bone b = bone(bones, bone);
            if (b == null) {
                continue;
            }
            POSE.reset();
            anim.apply(bone, t, POSE);
            // The pose's x and y offsets and rotations are applied mirrored onto the model part.
            ModelPart p = b.part;
            // Added to the part's existing pose, not replacing it, and scaled by the blend.
            p.x += -POSE.px * blend;
            p.y += -POSE.py * blend;
            p.z += POSE.pz * blend;
            // Keyframe rotations are in degrees; model parts use radians.
            p.xRot += -POSE.rx * Mth.DEG_TO_RAD * blend;
            p.yRot += -POSE.ry * Mth.DEG_TO_RAD * blend;
            p.zRot += POSE.rz * Mth.DEG_TO_RAD * blend;
        }
    }

    /**
     * In beg mode, tips a non-upright mob back onto its hips by up to {@link #SIT_UP} degrees,
     * with a gentle bob. Upright models are left alone.
     */
    private static void body(LivingEntityRenderState state, @Nullable EntityVisual visual, PoseStack poses) {
        if (visual == null || ClientState.visual(visual.id, "fwip:health_bar") != 3) {
            return;
        }
        if (HealthBarDart.upright(state.boundingBoxWidth, state.boundingBoxHeight)) {
            return;
        }

        float t = since(visual.id, 3, visual.partialTick);
        float blend = Mth.clamp(t / BLEND_TICKS, 0.0F, 1.0F);
        blend = blend * blend * (3.0F - 2.0F * blend);

        // The lean bobs gently.
        float bob = Mth.sin(t * 0.3F) * 2.0F;
        // Pivot near the rear of the body, converted to this model's scale.
        float back = state.boundingBoxWidth * 0.45F / Math.max(0.001F, state.scale);
        // Translate, rotate and translate back, so the tilt pivots about the rear point rather
        // than the origin.
        poses.translate(0.0F, 0.0F, back);
        // Once fully blended the tilt swings between 26 and 30 degrees.
        poses.rotate(Axis.XP.rotationDegrees((SIT_UP + bob) * blend));
        poses.translate(0.0F, 0.0F, -back);
    }

    /** Maps an animation bone name to the model's matching part. */
    private static ModelBones.@Nullable Bone bone(ModelBones bones, String name) {
        return switch (name) {
            case "head" -> bones.head();
            case "body" -> bones.body();
            case "right_arm" -> first(bones.arm(false), bones.candidates(BodyPart.RIGHT_ARM));
            case "left_arm" -> first(bones.arm(true), bones.candidates(BodyPart.LEFT_ARM));
            default -> null;
        };
    }

    private static ModelBones.@Nullable Bone first(ModelBones.@Nullable Bone arm, List<ModelBones.Bone> candidates) {
        // The dedicated arm wins; otherwise the first candidate is used, or null when there is
        // none.
        return arm != null ? arm : candidates.isEmpty() ? null : candidates.get(0);
    }
}
