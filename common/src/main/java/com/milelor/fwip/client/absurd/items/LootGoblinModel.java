package com.milelor.fwip.client.absurd.items;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.mind.KeyframeAnimation;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;

import java.util.Arrays;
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

/** The Loot Goblin's model — idle and run clips blended by walk speed,
 *  with the sprout, grab and collapse one-shots layered on top. The
 *  bones are empty transforms; each part's geometry is submitted
 *  separately through {@link #enter} + {@link #submitPart}. */
public final class LootGoblinModel extends EntityModel<LivingEntityRenderState> {

    /** Direct children of the root. */
    static final String[] ROOT_PARTS = {"body", "left_leg", "right_leg"};
    /** Children of the body bone. */
    static final String[] BODY_PARTS = {"head", "left_arm", "right_arm", "sack"};
    /** bone → rest pivot in pixel coordinates. */
    static final Map<String, Vector3f> PIVOTS = new LinkedHashMap<>();
    static {
        // Pixel units, 16 per block. Rest offsets are derived from these in part(), and enter()
        // and submitPart() shift by them.
        PIVOTS.put("body", new Vector3f(8, 3.5f, 8));
        PIVOTS.put("left_leg", new Vector3f(7, 3.5f, 8));
        PIVOTS.put("right_leg", new Vector3f(9, 3.5f, 8));
        PIVOTS.put("head", new Vector3f(8, 9.5f, 8));
        PIVOTS.put("left_arm", new Vector3f(4, 7, 8));
        PIVOTS.put("right_arm", new Vector3f(12, 7, 8));
        PIVOTS.put("sack", new Vector3f(8, 7, 11.5f));
    }

    /** The animated bones by name. */
    private final Map<String, ModelPart> parts = new LinkedHashMap<>();

    private final KeyframeAnimation.Pose idlePose = new KeyframeAnimation.Pose();
    private final KeyframeAnimation.Pose runPose = new KeyframeAnimation.Pose();
    private final KeyframeAnimation.Pose pose = new KeyframeAnimation.Pose();

    public LootGoblinModel() {
        // The root is built statically because it must exist before the super call.
        super(buildRoot());
        ModelPart body = root().getChild("body");
        parts.put("body", body);
        parts.put("left_leg", root().getChild("left_leg"));
        parts.put("right_leg", root().getChild("right_leg"));
        // Insertion order is root parts, then body children; setupAnim visits bones in this order.
        for (String p : BODY_PARTS) parts.put(p, body.getChild(p));
    }

    /** One empty bone whose rest offset is its pivot relative to the
     *  parent's pivot. */
    private static ModelPart part(Vector3f pivot, Vector3f parent, Map<String, ModelPart> children) {
        ModelPart p = new ModelPart(List.of(), children);
        // Offset = (parent.x - pivot.x, parent.y - pivot.y, pivot.z - parent.z). x and y are
        // mirrored to match the flip in enter(). Head under body: (0, -6, 0). Body under origin:
        // (0, 20.5, 0).
        PartPose rest = PartPose.offset(
                8 - pivot.x - (8 - parent.x),
                24 - pivot.y - (24 - parent.y),
                pivot.z - 8 - (parent.z - 8));
        // The initial pose is what resetPose() restores each frame; loadPose applies it now.
        p.setInitialPose(rest);
        p.loadPose(rest);
        return p;
    }

    private static ModelPart buildRoot() {
        Vector3f origin = new Vector3f(8, 24, 8);
        Map<String, ModelPart> bodyChildren = new LinkedHashMap<>();
        Vector3f body = PIVOTS.get("body");
        for (String c : BODY_PARTS) bodyChildren.put(c, part(PIVOTS.get(c), body, Map.of()));
        Map<String, ModelPart> rootChildren = new LinkedHashMap<>();
        rootChildren.put("body", part(body, origin, bodyChildren));
        rootChildren.put("left_leg", part(PIVOTS.get("left_leg"), origin, Map.of()));
        rootChildren.put("right_leg", part(PIVOTS.get("right_leg"), origin, Map.of()));
        return new ModelPart(List.of(), rootChildren);
    }

    /** Per-frame animation state, filled by {@link LootGoblinRenderer}. */
    public static final class Anim {
        /** Animation time in ticks. */
        public float age;
        /** Walk position. */
        public float walkPos;
        /** Walk speed. */
        public float walkSpeed;
        /** Plays the flee clip instead of the run clip. */
        public boolean fleeing;
        /** Time into the sprout clip; not played at or past its length. */
        public float sprout = 100;
        /** Time into the grab clip; not played at or past its length. */
        public float grab = 100;
        /** Time into the collapse clip; negative when not collapsing. */
        public float collapse = -1;
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // Any other render state gets the rest pose only.
        if (state instanceof LootGoblinRenderer.State s) setupAnim(s.anim);
        else resetPose();
    }

    public void setupAnim(Anim anim) {
        resetPose();
        KeyframeAnimation idle = clip("loot_goblin_idle");
        KeyframeAnimation run = clip(anim.fleeing ? "loot_goblin_flee" : "loot_goblin_run");
        KeyframeAnimation sprout = clip("loot_goblin_sprout");
        KeyframeAnimation grab = clip("loot_goblin_grab");
        KeyframeAnimation collapse = clip("loot_goblin_collapse");
        // Blend idle → run by walk speed; fleeing floors the blend at 0.6.
        float w = Mth.clamp(anim.walkSpeed * 2.2f, 0f, 1f);
        if (anim.fleeing) w = Math.max(w, 0.6f);
        // While fleeing, age keeps the run clip moving even when walk position stalls.
        float runTime = anim.walkPos * 1.6f + (anim.fleeing ? anim.age * 0.5f : 0);
        for (Map.Entry<String, ModelPart> e : parts.entrySet()) {
            String bone = e.getKey();
            // The same three Pose objects are reused for every bone, so each must be reset first.
            pose.reset();
            idlePose.reset();
            runPose.reset();
            // A missing clip leaves that pose at its reset values.
            if (idle != null) idle.apply(bone, anim.age, idlePose);
            if (run != null) run.apply(bone, runTime, runPose);
            blend(pose, idlePose, runPose, w);
            // One-shots apply over the blended pose: sprout and grab while
            // inside their clip, collapse once started.
            if (sprout != null && anim.sprout < sprout.length()) sprout.apply(bone, Math.max(0f, anim.sprout), pose);
            if (grab != null && anim.grab < grab.length()) grab.apply(bone, Math.max(0f, anim.grab), pose);
            if (collapse != null && anim.collapse >= 0f) collapse.apply(bone, anim.collapse, pose);
            ModelPart p = e.getValue();
            // Convert clip deltas to model space: translations and
            // rotations negate x/y, rotations go degrees→radians.
            p.x += -pose.px;
            p.y += -pose.py;
            p.z += pose.pz;
            p.xRot += -pose.rx * (float) (Math.PI / 180);
            p.yRot += -pose.ry * (float) (Math.PI / 180);
            p.zRot += pose.rz * (float) (Math.PI / 180);
            p.xScale *= pose.sx;
            p.yScale *= pose.sy;
            p.zScale *= pose.sz;
            // Any collapsed scale axis hides the bone.
            p.visible = pose.sx > 0.001f && pose.sy > 0.001f && pose.sz > 0.001f;
        }
    }

    private static void blend(KeyframeAnimation.Pose out, KeyframeAnimation.Pose idle,
                              KeyframeAnimation.Pose run, float w) {
        // Linear mix: w = 0.6 takes 40% idle and 60% run.
        float v = 1f - w;
        out.rx = idle.rx * v + run.rx * w;
        out.ry = idle.ry * v + run.ry * w;
        out.rz = idle.rz * v + run.rz * w;
        out.px = idle.px * v + run.px * w;
        out.py = idle.py * v + run.py * w;
        out.pz = idle.pz * v + run.pz * w;
        out.sx = idle.sx * v + run.sx * w;
        out.sy = idle.sy * v + run.sy * w;
        out.sz = idle.sz * v + run.sz * w;
    }

    private static KeyframeAnimation clip(String name) {
        return KeyframeAnimation.get(Fwip.id(name));
    }

    // --- hooks for LootGoblinRenderer ---

    /** The animated bone with the given name. */
    ModelPart part(String name) {
        return parts.get(name);
    }

    /** Enter the part's accumulated space: the root, the body bone when
     *  the part is its child, then the part itself; finally flip and
     *  shift so the part's geometry is drawn in pivot-relative units. */
    void enter(PoseStack ps, String name) {
        root().translateAndRotate(ps);
        ModelPart body = parts.get("body");
        // Transforms are applied by hand here, not through the hierarchy, so body children must
        // first enter the body bone.
        boolean onBody = Arrays.asList(BODY_PARTS).contains(name);
        if (onBody) body.translateAndRotate(ps);
        parts.get(name).translateAndRotate(ps);
        Vector3f pivot = PIVOTS.get(name);
        // Undo the x/y mirror and shift by -pivot so geometry authored in absolute pixel
        // coordinates lands relative to the bone.
        ps.scale(-1, -1, 1);
        ps.translate(-pivot.x / 16f, -pivot.y / 16f, -pivot.z / 16f);
    }

    /** Submit a part's model in the bone's animated space, offset by
     *  (dx, dy, dz) and scaled about its pivot. Skips hidden parts and
     *  body children of a hidden body; does nothing when the part's
     *  model isn't registered. */
    void submitPart(PoseStack ps, SubmitNodeCollector collector,
                    String name, RenderType type,
                    int light, int overlay, int color, int outline,
                    float dx, float dy, float dz, float scale) {
        ModelPart p = parts.get(name);
        // Geometry is submitted per part, so hiding the body bone doesn't hide its children; that
        // check is done by hand here.
        if (!p.visible || (!name.equals("body") && Arrays.asList(BODY_PARTS).contains(name)
                && !parts.get("body").visible)) return;
        FwipModel m = FwipModels.get(
                Fwip.id("loot_goblin/" + (name.equals("head") ? "eyes" : name)));
        if (m == null) return;
        // Push and pop keep the caller's stack unchanged.
        ps.pushPose();
        enter(ps, name);
        Vector3f pivot = PIVOTS.get(name);
        // Translate to pivot plus offset, scale, then translate back: this scales about the pivot.
        // With scale 1 it is just a shift of (dx, dy, dz) pixels.
        ps.translate((pivot.x + dx) / 16f, (pivot.y + dy) / 16f, (pivot.z + dz) / 16f);
        ps.scale(scale, scale, scale);
        ps.translate(-pivot.x / 16f, -pivot.y / 16f, -pivot.z / 16f);
        m.submit(ps, collector, type, null, false, null, light, overlay, color, outline);
        ps.popPose();
    }

    /** Texture location for the loot goblin. */
    static Identifier texture() {
        return Fwip.id("textures/entity/loot_goblin/loot_goblin.png");
    }
}
