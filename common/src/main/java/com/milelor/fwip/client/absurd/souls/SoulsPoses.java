package com.milelor.fwip.client.absurd.souls;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.mind.KeyframeAnimation;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.ModelBones;
import com.milelor.fwip.client.render.ModelPoseHooks;
import com.milelor.fwip.dart.behavior.absurd.souls.EvolutionArgumentDart;
import com.milelor.fwip.dart.behavior.absurd.souls.MimeDart;
import com.milelor.fwip.dart.behavior.absurd.souls.StolenActionKind;
import com.milelor.fwip.mixin.client.ModelPartAccessor;
import com.milelor.fwip.stuck.BodyPart;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;

import org.jspecify.annotations.Nullable;

/** Client-side poses for the souls effects: mime act keyframe animations, the head dip for ram
 *  takeovers and boss acts, grown legs, the chair sit, the swelling fuse, the bat/squid takeover
 *  motions and the rejoin pulse. All effects are driven by the synced visual slots; small
 *  per-entity tables only keep the start tick of each effect. */
final class SoulsPoses {
    private SoulsPoses() {}

    /** Mime act animations, indexed by the act's ordinal (matches {@code MimeDart.Act}). */
    static final Identifier[] MIME_ACTS = {
            Fwip.id("mime_stairs"), Fwip.id("mime_wall"), Fwip.id("mime_chair"), Fwip.id("mime_rope")};

    /** Limb names a mime act animates (resolved through the rig's bone map). */
    private static final String[] BONES = {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};

    static final float LEG_STRETCH = 1.6f;

    /** Per-entity start ticks of each effect; the act value tracks when a new mime act starts. */
    private static final Int2LongOpenHashMap ACT_SINCE = new Int2LongOpenHashMap();
    /**
     * Last act value seen per entity; any change in the whole value, not just its kind, restarts
     * the act clock.
     */
    private static final Int2IntOpenHashMap ACT_VALUE = new Int2IntOpenHashMap();
    private static final Int2LongOpenHashMap FUSE_SINCE = new Int2LongOpenHashMap();
    private static final Int2LongOpenHashMap LEGS_SINCE = new Int2LongOpenHashMap();
    private static final Int2LongOpenHashMap REJOIN_SINCE = new Int2LongOpenHashMap();

    /** Measured leg length in model pixels per entity type, captured in the part callbacks for the
     *  whole-body translations. */
    private static final Map<EntityType<?>, Float> LEG_PX = new ConcurrentHashMap<>();

    /**
     * One reusable pose, reset before each bone so values never carry over between bones.
     */
    private static final KeyframeAnimation.Pose POSE = new KeyframeAnimation.Pose();

    static void init() {
        ModelPoseHooks.addPartPose(SoulsPoses::parts);
        ModelPoseHooks.addBodyTransform(SoulsPoses::body);
    }

    /**
     * LEG_PX is keyed by entity type, not id, so it survives a clear.
     */
    static void clear() {
        ACT_SINCE.clear();
        ACT_VALUE.clear();
        FUSE_SINCE.clear();
        LEGS_SINCE.clear();
        REJOIN_SINCE.clear();
    }

    /** Every 100 ticks: entries for entities whose visuals cleared expire. */
    static void tick(long now) {
        if (now % 100 != 0) return;
        ACT_SINCE.keySet().removeIf(id -> ClientState.visual(id, "fwip:mime_act") == 0);
        ACT_VALUE.keySet().removeIf(id -> ClientState.visual(id, "fwip:mime_act") == 0);
        FUSE_SINCE.keySet().removeIf(id -> ClientState.visual(id, "fwip:stolen_fuse") == 0);
        LEGS_SINCE.keySet().removeIf(id -> (ClientState.visual(id, "fwip:evolution")
                & EvolutionArgumentDart.Adaptation.LEGS.bit) == 0);
        REJOIN_SINCE.keySet().removeIf(id -> ClientState.visual(id, "fwip:runaway_soul_rejoin") == 0);
    }

    private static long now() {
        ClientLevel level = Minecraft.getInstance().level;
        // 0 when no level is loaded.
        return level == null ? 0L : level.getGameTime();
    }

    /** Ticks since the entity was first seen in the map, stamping it now if absent. */
    private static float since(Int2LongOpenHashMap map, int id, long now, float pt) {
        // The first call stamps the start; later calls return elapsed ticks. Example: stamped at
        // 200, now 205, pt 0.3 gives 5.3.
        if (!map.containsKey(id)) map.put(id, now);
        return (now - map.get(id)) + pt;
    }

    // ---------------------------------------------------------------- part poses

    private static void parts(EntityModel<?> model, ModelBones bones, LivingEntityRenderState state,
                              EntityVisual v) {
        int id = v.id;
        long now = now();

        // mime acts: stamped animation over the whole rig
        int act = ClientState.visual(id, "fwip:mime_act");
        if (act > 0) {
            // A missing id reads as 0, and act is positive here, so the first sighting always
            // stamps a start.
            if (ACT_VALUE.get(id) != act) {
                ACT_VALUE.put(id, act);
                ACT_SINCE.put(id, now);
            }
            // The low three bits hold the act kind plus one. Example: 3 gives kind 2, the third
            // entry of MIME_ACTS.
            int kind = (act & 7) - 1;
            KeyframeAnimation anim = kind >= 0 && kind < MIME_ACTS.length ? KeyframeAnimation.get(MIME_ACTS[kind]) : null;
            if (anim != null) {
                animate(anim, bones, now - ACT_SINCE.get(id) + v.partialTick);
            }
            // The leg length is measured once per entity type while a chair act runs, so the
            // whole-body transform can lower the body.
            if (kind == MimeDart.Act.CHAIR.ordinal() && state.entityType != null && !LEG_PX.containsKey(state.entityType)) {
                float legPx = 0f;
                for (ModelBones.Bone b : bones.candidates(BodyPart.LEFT_LEG)) {
                    legPx = Math.max(legPx, legLength(b.part));
                }
                if (legPx > 0f) LEG_PX.put(state.entityType, legPx);
            }
        }

        // ram takeover + boss act: head dipped into the charge
        if (ClientState.visual(id, "fwip:stolen_ram") == 1 || ClientState.visual(id, "fwip:boss_act") == 1) {
            ModelBones.Bone head = bones.head();
            if (head != null) {
                head.part.xRot += 0.65f + Mth.sin(state.ageInTicks * 0.8f) * 0.05f;
            }
        }

        // adapted legs: the leg bones stretch in yScale; arm bones too, unless the model has real arms
        if ((ClientState.visual(id, "fwip:evolution") & EvolutionArgumentDart.Adaptation.LEGS.bit) != 0) {
            // Stretch factor is 1 plus 0.6 times the growth curve; the whole-body transform raises
            // the body by the same 0.6 share.
            float k = 1f + 0.6f * SoulsDraw.grow(since(LEGS_SINCE, id, now, v.partialTick));
            float legPx = 0f;
            for (BodyPart bp : new BodyPart[]{BodyPart.LEFT_LEG, BodyPart.RIGHT_LEG, BodyPart.LEFT_ARM, BodyPart.RIGHT_ARM}) {
                for (ModelBones.Bone b : bones.candidates(bp)) {
                    if ((bp == BodyPart.LEFT_ARM || bp == BodyPart.RIGHT_ARM) && bones.arm(true) != null) continue;
                    b.part.yScale *= k;
                    legPx = Math.max(legPx, legLength(b.part));
                }
            }
            // Cube geometry ignores yScale, so this stores the unstretched leg length.
            if (state.entityType != null && legPx > 0f) LEG_PX.put(state.entityType, legPx);
        }
    }

    /**
     * Tallest cube extent below the pivot; parts above the pivot do not count. Example: minY -2,
     * maxY 12 gives 12; minY 2, maxY 12 gives 10.
     */
    private static float legLength(ModelPart part) {
        List<ModelPart.Cube> cubes = ((ModelPartAccessor) (Object) part).fwip$cubes();
        float best = 0f;
        for (ModelPart.Cube c : cubes) {
            best = Math.max(best, c.maxY - Math.max(0f, c.minY));
        }
        return best;
    }

    /** Stamps a keyframe animation onto the bones the rig actually has, converting the animation's
     *  axes and degrees to the model's axes and radians. */
    private static void animate(KeyframeAnimation anim, ModelBones bones, float t) {
        for (String bone : BONES) {
            ModelBones.Bone b = bone(bones, bone);
            if (b == null) continue;
            POSE.reset();
            anim.apply(bone, t, POSE);
            ModelPart p = b.part;
            // x, y offsets and x, y rotations are negated while z is kept, mapping animation axes
            // onto model axes.
            p.x += -POSE.px;
            p.y += -POSE.py;
            p.z += POSE.pz;
            p.xRot += -POSE.rx * Mth.DEG_TO_RAD;
            p.yRot += -POSE.ry * Mth.DEG_TO_RAD;
            p.zRot += POSE.rz * Mth.DEG_TO_RAD;
        }
    }

    /**
     * Arms prefer the rig's dedicated arm bone; legs have none and fall back to the first
     * candidate.
     */
    private static ModelBones.@Nullable Bone bone(ModelBones bones, String name) {
        return switch (name) {
            case "head" -> bones.head();
            case "body" -> bones.body();
            case "right_arm" -> first(bones.arm(false), bones.candidates(BodyPart.RIGHT_ARM));
            case "left_arm" -> first(bones.arm(true), bones.candidates(BodyPart.LEFT_ARM));
            case "right_leg" -> first(null, bones.candidates(BodyPart.RIGHT_LEG));
            case "left_leg" -> first(null, bones.candidates(BodyPart.LEFT_LEG));
            default -> null;
        };
    }

    /**
     * Returns b when present, otherwise the first candidate, or null for an empty list.
     */
    private static ModelBones.@Nullable Bone first(ModelBones.@Nullable Bone b, List<ModelBones.Bone> list) {
        return b != null ? b : (list.isEmpty() ? null : list.get(0));
    }

    // ---------------------------------------------------------------- whole-body transforms

    private static void body(LivingEntityRenderState state, @Nullable EntityVisual v, PoseStack pose) {
        if (v == null) {
            return;
        }
        int id = v.id;
        long now = now();
        float pt = v.partialTick;

        // chair mime: lower the body by the measured leg length, easing in over the first ticks of
        // the act and back out at its end
        int act = ClientState.visual(id, "fwip:mime_act");
        // Requiring ACT_VALUE to equal act means the part pass has already stamped this act, so
        // ACT_SINCE is current.
        if (act > 0 && (act & 7) - 1 == MimeDart.Act.CHAIR.ordinal() && ACT_VALUE.get(id) == act
                && state.entityType != null) {
            Float legs = LEG_PX.get(state.entityType);
            if (legs != null) {
                float t = now - ACT_SINCE.get(id) + pt;
                // Eases in over ticks 0 to 5, holds until tick 34, and is back to 0 by tick 40.
                // Example: t 2.5 gives 0.5, and smoothstep keeps it at 0.5.
                float sit = t < 5f ? t / 5f : (t > 34f ? 1f - Mth.clamp((t - 34f) / 6f, 0f, 1f) : 1f);
                sit = sit * sit * (3f - 2f * sit); // smoothstep
                // Sinks by the leg length minus 2 pixels, in blocks. Example: 12 px legs give
                // 10/16 = 0.625 blocks.
                pose.translate(0f, -Math.max(0f, legs - 2f) / 16f * sit, 0f);
            }
        }

        // adapted legs: raise the body so the lengthened legs still reach the ground
        if ((ClientState.visual(id, "fwip:evolution") & EvolutionArgumentDart.Adaptation.LEGS.bit) != 0
                && state.entityType != null) {
            Float px = LEG_PX.get(state.entityType);
            if (px != null) {
                float k = 0.6f * SoulsDraw.grow(since(LEGS_SINCE, id, now, pt));
                // Lift is px/16 times the same 0.6 growth share used for the leg stretch; both
                // factors must change together.
                pose.translate(0f, px / 16f * k, 0f);
            }
        }

        // fused life: the body swells toward its detonation
        int fuse = ClientState.visual(id, "fwip:stolen_fuse");
        if (fuse > 0) {
            // The fuse value is read as a length in ticks; p is the share of it already burnt.
            float p = Mth.clamp(since(FUSE_SINCE, id, now, pt) / fuse, 0f, 1f);
            float wobble = 1f + Mth.sin(p * 100f) * p * 0.01f; // nervous vibration near the end
            float grow = 1f + p * p * 0.3f;
            // Width grows up to 1.3x and height up to 1.1x, with the wobble applied inversely to
            // height.
            pose.scale(grow * wobble, (1f + p * p * 0.1f) / wobble, grow * wobble);
        } else if (!FUSE_SINCE.isEmpty()) {
            FUSE_SINCE.remove(id);
        }

        // bat/squid takeover: flap / swim
        int borrowed = ClientState.visual(id, "fwip:stolen_borrowed") - 1;
        if (borrowed == StolenActionKind.BAT_FLIGHT.ordinal()) {
            pose.translate(0f, Mth.sin(state.ageInTicks * 0.9f) * 0.06f, 0f);
            pose.rotate(Axis.XP.rotationDegrees(12f));
        } else if (borrowed == StolenActionKind.SQUID_SWIMMING.ordinal()) {
            // Rotates about the middle of the bounding box rather than the feet.
            pose.translate(0f, state.boundingBoxHeight * 0.5f, 0f);
            pose.rotate(Axis.ZP.rotationDegrees(Mth.sin(state.ageInTicks * 0.1f) * 8f));
            pose.rotate(Axis.XP.rotationDegrees(Mth.cos(state.ageInTicks * 0.08f) * 6f));
            pose.translate(0f, -state.boundingBoxHeight * 0.5f, 0f);
        }

        // the rejoin burst: a quick squash-stretch pulse
        if (ClientState.visual(id, "fwip:runaway_soul_rejoin") != 0) {
            float t = since(REJOIN_SINCE, id, now, pt);
            if (t < 12f) {
                float d = 1f - t / 12f;
                float s = 1f + Mth.sin(t * 2.2f) * 0.06f * d;
                // The y scale moves opposite to x and z, giving a squash-stretch that dies out
                // linearly by tick 12.
                pose.scale(s, 2f - s, s);
            }
        } else if (!REJOIN_SINCE.isEmpty()) {
            REJOIN_SINCE.remove(id);
        }
    }
}
