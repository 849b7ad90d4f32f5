/*
 * Builds an entity model whose six parts have no geometry, only rest poses derived from pivots,
 * and animates them from named keyframe animations. setupAnim resets the pose, then layers unfold,
 * idle or ride, and hit per bone, adding translations and rotations and multiplying scales.
 * submitParts then reads each part's transform and draws the matching FwipModel shifted back by
 * its pivot. setupAnim must run before submitParts for the pose drawn to be current.
 */
package com.milelor.fwip.client.mind;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * The Scarecrow model. Six parts on the shared keyframe system: unfold, idle
 * (or ride) and hit. Each part is drawn as a FwipModel about its pivot.
 */
public final class ScarecrowModel extends EntityModel<LivingEntityRenderState> {
    public static final String[] PARTS = {"post", "skirt", "body", "left_arm", "right_arm", "head"};
    /**
     * Pivots are in sixteenths of a block, centred on x=8, z=8; the LinkedHashMap keeps parts in
     * insertion order.
     */
    private static final Map<String, Vector3f> PIVOTS = new LinkedHashMap<>();

    static {
        PIVOTS.put("post", new Vector3f(8, 0, 8));
        PIVOTS.put("skirt", new Vector3f(8, 3, 8));
        PIVOTS.put("body", new Vector3f(8, 4, 8));
        PIVOTS.put("left_arm", new Vector3f(10, 8, 8));
        PIVOTS.put("right_arm", new Vector3f(6, 8, 8));
        PIVOTS.put("head", new Vector3f(8, 9, 8));
    }

    private final Map<String, ModelPart> parts = new LinkedHashMap<>();
    private final KeyframeAnimation.Pose pose = new KeyframeAnimation.Pose();

    public ScarecrowModel() {
        super(buildRoot());
        for (String p : PARTS) parts.put(p, root().getChild(p));
    }

    private static ModelPart buildRoot() {
        Map<String, ModelPart> children = new LinkedHashMap<>();
        for (var e : PIVOTS.entrySet()) {
            Vector3f p = e.getValue();
            ModelPart part = new ModelPart(List.of(), Map.of());
            // Converts a pivot to entity model space: x is mirrored about 8, y is measured down
            // from 24, and z is shifted by 8. For example, head (8,9,8) becomes (0,15,0).
            PartPose rest = PartPose.offset(8 - p.x, 24 - p.y, p.z - 8);
            part.setInitialPose(rest);
            part.loadPose(rest);
            children.put(e.getKey(), part);
        }
        return new ModelPart(List.of(), children);
    }

    /** State fed by the renderer from entity data (see {@link ScarecrowRenderer}). */
    public static final class Anim {
        /**
         * These defaults mark the unfold and hit animations as finished only if they reach those
         * animations' lengths; the renderer writes the same values when neither is active.
         */
        public float unfold = 10, hit = 100, age;
        public boolean rider;
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // Without the renderer's animation snapshot every part is reset to rest.
        if (state instanceof ScarecrowRenderer.State s) setupAnim(state, s.anim);
        else resetPose();
    }

    public void setupAnim(LivingEntityRenderState state, Anim anim) {
        resetPose();
        KeyframeAnimation unfold = KeyframeAnimation.get(Fwip.id("scarecrow_unfold"));
        KeyframeAnimation idle = KeyframeAnimation.get(Fwip.id(anim.rider ? "scarecrow_ride" : "scarecrow_idle"));
        KeyframeAnimation hit = KeyframeAnimation.get(Fwip.id("scarecrow_hit"));
        for (var e : parts.entrySet()) {
            pose.reset();
            String bone = e.getKey();
            // Unfold and hit play only while their time is below the animation length, while idle
            // always plays. Each one adds onto the same pose.
            if (unfold != null && anim.unfold < unfold.length()) unfold.apply(bone, Math.max(0, anim.unfold), pose);
            if (idle != null) idle.apply(bone, anim.age, pose);
            if (hit != null && anim.hit < hit.length()) hit.apply(bone, anim.hit, pose);
            ModelPart p = e.getValue();
            // x and y are negated to match the axis flip used for the rest offsets and in
            // submitParts.
            p.x += -pose.px;
            p.y += -pose.py;
            p.z += pose.pz;
            p.xRot += -pose.rx * Mth.DEG_TO_RAD;
            p.yRot += -pose.ry * Mth.DEG_TO_RAD;
            p.zRot += pose.rz * Mth.DEG_TO_RAD;
            p.xScale *= pose.sx;
            p.yScale *= pose.sy;
            p.zScale *= pose.sz;
            // A part scaled to almost nothing on any axis is hidden, and submitParts then skips
            // it.
            p.visible = pose.sx > 0.001F && pose.sy > 0.001F && pose.sz > 0.001F;
        }
    }

    /** Submit each part as a FwipModel at its hierarchical pose. */
    public void submitParts(PoseStack poseStack, SubmitNodeCollector collector, RenderType type,
                            int light, int overlay, int tint, int outlineColor) {
        for (var e : parts.entrySet()) {
            ModelPart p = e.getValue();
            if (!p.visible) continue;
            // A part with no loaded FwipModel is skipped and nothing is drawn for it.
            FwipModel m = FwipModels.get(Fwip.id("scarecrow/" + e.getKey()));
            if (m == null) continue;
            Vector3f pivot = PIVOTS.get(e.getKey());
            poseStack.pushPose();
            root().translateAndRotate(poseStack);
            p.translateAndRotate(poseStack);
            // Flip X and Y from entity model space back to the part's own axes
            poseStack.scale(-1, -1, 1);
            // Shifting by the pivot in blocks moves the mesh's pivot onto the part's animated
            // origin.
            poseStack.translate(-pivot.x / 16, -pivot.y / 16, -pivot.z / 16);
            m.submit(poseStack, collector, type, null, false, null, light, overlay, tint, outlineColor);
            poseStack.popPose();
        }
    }

    static Identifier texture() {
        return Fwip.id("textures/entity/scarecrow.png");
    }
}
