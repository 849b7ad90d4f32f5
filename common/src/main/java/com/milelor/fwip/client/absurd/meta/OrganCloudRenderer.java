/*
 * Renders the organ cloud as a baked body model plus a separate face quad, animating scale, tilt,
 * roll, forward lunge and opacity according to the entity's current act. The entity reports only
 * which act it is in, so two static maps keyed by entity id hold the last act seen and the game
 * time it began. extractRenderState restarts that clock whenever the act changes, giving submit
 * the ticks elapsed in the act. tick prunes entries for ids missing from the client level every
 * 100 game ticks, and clear empties both maps.
 */
package com.milelor.fwip.client.absurd.meta;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.dart.behavior.absurd.meta.OrganCloudEntity;
import com.milelor.fwip.dart.behavior.absurd.meta.WeatherOrganDart;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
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

/** The organ cloud: a single body model plus a face quad, posed and squashed per act. */
public final class OrganCloudRenderer
        extends EntityRenderer<OrganCloudEntity, OrganCloudRenderer.State> {

    static final Identifier MODEL = Fwip.id("absurd_meta/organ_cloud");
    static final Identifier TEXTURE = Fwip.id("textures/entity/absurd_meta/organ_cloud.png");
    static final Identifier FACE = Fwip.id("textures/entity/absurd_meta/organ_cloud_face.png");
    /**
     * Number of face images laid side by side across the face texture.
     */
    private static final int FACES = 5;

    /** Last seen act per entity id, and the game time that act was first seen. */
    private static final Int2IntOpenHashMap ACT = new Int2IntOpenHashMap();
    /**
     * Shared by every renderer instance and touched only from the client render and tick paths
     * shown here.
     */
    private static final Int2LongOpenHashMap SINCE = new Int2LongOpenHashMap();

    public OrganCloudRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0f;
    }

    public static final class State extends EntityRenderState {
        byte act;
        /** Ticks into the current act. */
        float t;
        float age;
        float yaw;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(OrganCloudEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.act = entity.act();
        long now = entity.level().getGameTime();
        int id = entity.getId();
        // A missing id reads as act 0 from the map, so the SINCE check is what starts the clock
        // for a cloud first seen in act 0.
        if (ACT.get(id) != state.act || !SINCE.containsKey(id)) {
            ACT.put(id, state.act);
            SINCE.put(id, now);
        }
        // For example, if the act changed at game time 1000, then at time 1003 with partial tick
        // 0.5, t is 3.5.
        state.t = (now - SINCE.get(id)) + partialTick;
        state.age = entity.tickCount + partialTick;
        state.yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        WeatherOrganDart dart = WeatherOrganDart.get();

        float t = s.t;
        float tilt = 0f, lunge = 0f, roll = 0f;   // degrees / blocks
        float scaleX = 1f, scaleY = 1f, scaleZ = 1f;
        float opacity = 1f;
        int face = 0;
        switch (s.act) {
            case 1 -> {
                // Shiver: rocks side to side while squashing.
                face = 1;
                roll = 12f * Mth.sin(t * 1.7f);
                scaleY = 1f + 0.08f * Mth.sin(t * 1.7f);
                scaleX = 1f - 0.04f * Mth.sin(t * 1.7f);
            }
            case 2 -> {
                // Wind-up: swells and tips back, trembling near the end.
                face = 2;
                // Dividing by at least 1 keeps a zero windup setting from dividing by zero.
                float frac = Mth.clamp(t / Math.max(1, dart.windupTicks.i()), 0f, 1f);
                // Smoothstep of frac, so the swell eases in and out: at frac 0.5 the cloud is 1.14
                // times its size and tipped back 9 degrees.
                float grow = 1f + 0.28f * (frac * frac * (3f - 2f * frac));
                scaleX = scaleY = scaleZ = grow;
                tilt = -18f * (frac * frac * (3f - 2f * frac));
                if (frac > 0.8f) {
                    tilt += Mth.sin(t * 5f) * 2.5f;
                }
            }
            case 3 -> {
                // Lunge forward over two ticks, then a damped spring back.
                face = 3;
                float ramp = Math.min(1f, t / 2f);
                float spring = t < 2f ? 0f
                        : (float) (Math.exp(-(t - 2f) * 0.6) * Math.cos((t - 2f) * 1.8));
                scaleZ = t < 2f ? 1f + 0.35f * ramp : 1f + 0.35f * spring;
                scaleY = t < 2f ? 1f - 0.22f * ramp : 1f - 0.22f * spring;
                scaleX = scaleY;
                lunge = t < 2f ? 0.28f * ramp : 0.28f * spring;
                tilt = t < 2f ? 14f * ramp : 14f * spring;
            }
            case 4 -> {
                // Dissolving over one second: shrinks and fades out.
                face = 4;
                // Twenty ticks of dissolve: at t = 10 the cloud is at 0.8 scale and half opacity.
                float frac = Mth.clamp(t / 20f, 0f, 1f);
                scaleX = scaleY = scaleZ = 1f - 0.8f * frac * frac;
                opacity = 1f - frac;
            }
            case 5 -> {
                // Sway that dies out over eight ticks.
                roll = 7f * Mth.sin(t * 2.4f) * Math.max(0f, 1f - t / 8f);
                face = 0;
            }
            default -> {
                // Idle breathing.
                float breath = 1f + 0.03f * Mth.sin(s.age * 0.1f);
                scaleX = scaleZ = breath;
                // Vertical scale moves opposite to the horizontal: breath 1.03 gives scaleY 0.97.
                scaleY = 2f - breath;
            }
        }
        // Reached near the end of the dissolve (t of about 19.6 or later); it skips both the model
        // and super.submit.
        if (opacity <= 0.02f) {
            return;
        }
        int color = ARGB.color(Mth.floor(opacity * 255f), 255, 255, 255);

        poseStack.pushPose();
        poseStack.translate(0f, 0.18f, 0f); // model + face share one frame
        poseStack.rotate(Axis.YP.rotationDegrees(180f - s.yaw));
        // Applied after the yaw rotation, so the lunge moves along the cloud's facing direction
        // rather than a world axis.
        poseStack.translate(0f, 0f, -lunge);
        poseStack.rotate(Axis.XP.rotationDegrees(tilt));
        poseStack.rotate(Axis.ZP.rotationDegrees(roll));
        // Scaling last in the shared frame squashes the body and the face together.
        poseStack.scale(scaleX, scaleY, scaleZ);

        // The body model.
        poseStack.pushPose();
        // Shifts the model so its centre sits on the pose origin before the shared transforms take
        // effect.
        poseStack.translate(-0.5f, -0.375f, -0.5f);
        // Translucent rendering is used only while fading; a fully opaque cloud uses the cutout
        // type.
        FwipModels.getOrMissing(MODEL, 8f).submit(poseStack, collector,
                opacity < 0.99f ? RenderTypes.entityTranslucent(TEXTURE)
                        : RenderTypes.entityCutout(TEXTURE),
                null, false, null,
                s.lightCoords, OverlayTexture.NO_OVERLAY, color, s.outlineColor);
        poseStack.popPose();

        // The face: five faces on one sheet, selected by U strip.
        int faceIndex = face;
        int light = s.lightCoords;
        collector.submitCustomGeometry(poseStack,
                opacity < 0.99f ? RenderTypes.entityTranslucent(FACE)
                        : RenderTypes.entityCutout(FACE),
                (pose, buffer) -> {
                    float hw = 0.1875f;
                    float y0 = -0.125f, y1 = 0.25f;
                    // Sits just in front of the body on the negative-Z side.
                    float z = -0.253125f;
                    // Picks one fifth of U; face 2, for example, uses 0.4 to 0.6.
                    float u0 = faceIndex / (float) FACES, u1 = (faceIndex + 1) / (float) FACES;
                    MetaDraw.faceZNeg(buffer, pose, z,
                            -hw, hw, y0, y1, u0, 0f, u1, 1f, color, light);
                });
        poseStack.popPose();
        super.submit(s, poseStack, collector, camera);
    }

    /** Garbage-collect the act map: drop entries for cloud ids no longer present. */
    static void tick(long now) {
        // Runs only on game times that are multiples of 100.
        if (now % 100 != 0) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        ACT.keySet().removeIf(id -> level.getEntity(id) == null);
        // Runs after the ACT prune so SINCE drops exactly the ids ACT no longer holds.
        SINCE.keySet().removeIf(id -> !ACT.containsKey(id));
    }

    static void clear() {
        ACT.clear();
        SINCE.clear();
    }
}
