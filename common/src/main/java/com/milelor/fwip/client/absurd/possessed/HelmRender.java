package com.milelor.fwip.client.absurd.possessed;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.dart.behavior.absurd.possessed.Ease;
import com.milelor.fwip.dart.behavior.absurd.possessed.HelmSpot;
import com.milelor.fwip.dart.behavior.absurd.possessed.HousePrison;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The inside helm: a deck, a post standing up from it, and the ship's wheel on the post's top.
 * Each layer grows in turn as the helm appears — the deck springs in first, the post rises out of
 * it, and the wheel lands on the post's top while unwinding a full turn of spin.
 *
 * <p>Captives held by the house are chained from the prison anchors to their bodies, the chain
 * reeling out link by link with a shackle once it is fully out. And while the driver holds the
 * helm in first person, their own arms are drawn reaching to the wheel.
 */
final class HelmRender {

    private HelmRender() {
    }

    // ── models ──
    static final Identifier M_DECK = Fwip.id("possessed_building/helm_deck");
    static final Identifier M_POST = Fwip.id("possessed_building/helm_post");
    static final Identifier M_WHEEL = Fwip.id("possessed_building/wheel");
    static final Identifier M_LINK = Fwip.id("possessed_building/chain_link");
    static final Identifier M_SHACKLE = Fwip.id("possessed_building/shackle");
    static final Identifier HELM_TEXTURE = Fwip.id("textures/entity/possessed_building/helm.png");
    static final Identifier CHAIN_TEXTURE = Fwip.id("textures/entity/possessed_building/chains.png");

    /** Model-space step between chain links along a curve. */
    static final double LINK_STEP = 0.155;

    /** Shoulder height above the feet. */
    static final double FP_SHOULDER_UP = 1.08;
    /** Shoulders sit a little behind the body's position. */
    static final double FP_SHOULDER_BACK = 0.06;
    /** Half the shoulder gap. */
    static final double FP_SHOULDER_SIDE = 0.31;
    /** Model arm length the stretch is measured against. */
    static final float ARM_LENGTH = 0.5859375f;

    /** Width and depth scale of the drawn arms. */
    static final float FP_ARM_THICKNESS = 0.78f;

    /** Baked player arm parts per model type, built on first use. */
    private static ModelPart @Nullable [] wide, slim;

    // ── payload ──

    /** One chain from a prison anchor to a captive, already in building-frame coordinates. */
    record Chain(Vector3f a, Vector3f b, float reveal, float sag,
                 int light) {}

    /** Per-frame render state for the wheel, the chains and the arms. */
    static final class Helm {
        @Nullable HelmSpot spot;
        float growth;
        float wheelAngle;
        int light;
        final List<Chain> chains = new ArrayList<>();
        boolean arms;
        final Vector3f[] shoulders = {new Vector3f(), new Vector3f()};
        final Vector3f[] hands = {new Vector3f(), new Vector3f()};
        float bodyYaw;
        @Nullable
        Identifier skin;
        boolean slim;
        int armLight;
    }

    // ── extraction ──

    static @Nullable Helm extract(PossessedBuildingEntity e, BuildingClient c,
                                  BuildingRenderer.State s, ClientLevel level, float pt) {
        HelmSpot spot = e.helmSpot();
        List<LivingEntity> prisoners = e.prisoners();
        float growth = e.wheelGrowth(pt);
        // Nothing is drawn only when neither the wheel is visible nor anyone is held; the chains
        // can show without a helm spot, and the wheel without prisoners.
        if ((spot == null || growth <= 0f) && prisoners.isEmpty()) return null;

        // The Helm is reused across frames, so per-frame lists and flags must be reset before
        // filling.
        Helm h = s.helm != null ? s.helm : new Helm();
        h.chains.clear();
        h.arms = false;

        h.spot = spot;
        h.growth = growth;
        h.wheelAngle = c.hands.wheelAngle(pt);
        // Without a spot the light keeps its old value; submitWheel returns on a null spot before
        // using it.
        if (spot != null) {
            Vec3 hub = e.helmWorld(0.55, 1, 0);
            BlockPos hp = BlockPos.containing(hub);
            h.light = LightCoordsUtil.pack(level.getBrightness(LightLayer.BLOCK, hp),
                    level.getBrightness(LightLayer.SKY, hp));
        }

        chains(e, h, s, level, pt, prisoners);

        arms(e, c, h, s, pt);
        return h;
    }

    private static void chains(PossessedBuildingEntity e, Helm h, BuildingRenderer.State s,
                               ClientLevel level, float pt, List<LivingEntity> prisoners) {
        if (prisoners.isEmpty()) return;
        List<HousePrison.Slot> slots = e.prisonSlots();
        PossessedBuildingDart d = PossessedBuildingDart.get();
        // Falls back to 12 reel ticks when no dart is available.
        int reel = d == null ? 12 : d.chainReelTicks();
        Vector3f tmp = new Vector3f();
        for (LivingEntity p : prisoners) {
            int slot = e.prisonerSlot(p);
            // Skips captives with no valid slot and those whose spit time is set.
            if (slot < 0 || slot >= slots.size() || e.prisonerSpitAt(p) != 0) continue;
            HousePrison.Slot prisonSlot = slots.get(slot);
            // The chain is fully out after reel * 0.6 ticks (12 → 7.2); the floor of 1 keeps the
            // divisor positive. The result is clamped to 0..1 when the chain is stored.
            float reveal = Ease.outCubic((e.now() - e.prisonerChainedAt(p) + pt) / Math.max(1f, reel * 0.6f));

            // Shifts the box from the current position to the partial-tick position, so chains
            // follow the smoothly drawn body.
            AABB box = p.getBoundingBox()
                    .move(Mth.lerp(pt, p.xo, p.getX()) - p.getX(),
                          Mth.lerp(pt, p.yo, p.getY()) - p.getY(),
                          Mth.lerp(pt, p.zo, p.getZ()) - p.getZ());
            Vec3 c = box.getCenter();
            double hgt = box.getYsize(), w = Math.max(box.getXsize(), box.getZsize());
            BlockPos bp = BlockPos.containing(c);
            int light = LightCoordsUtil.pack(level.getBrightness(LightLayer.BLOCK, bp),
                    level.getBrightness(LightLayer.SKY, bp));

            for (Vec3 anchor : prisonSlot.anchors()) {
                // Anchors are in body model space; the body matrix moves them into the building
                // frame, relative to the render origin s.
                s.body.transformPosition((float) anchor.x, (float) anchor.y, (float) anchor.z, tmp);
                // Copied because tmp is reused for every anchor.
                Vector3f a = new Vector3f(tmp);
                // World position of the anchor, used to compare against the captive's box.
                double ax = s.x + a.x, ay = s.y + a.y, az = s.z + a.z;
                // Where on the body the chain lands depends on the anchor's height: anchors above
                // the head go high on the body, low anchors near the feet, the rest mid-body.
                Vec3 to = new Vec3(ax - c.x, 0, az - c.z);
                double hl = to.length();
                // An anchor straight above the centre has no horizontal direction, so the chain
                // lands on the centre line.
                Vec3 dir = hl < 1e-4 ? Vec3.ZERO : to.scale(1.0 / hl);
                double atY;
                // For a box 1.8 high, the landing heights above minY are 1.548 (anchor over the
                // head), 0.216 (anchor below 0.54) and 1.116 otherwise.
                if (ay > box.maxY - 0.05) atY = box.minY + hgt * 0.86;
                else if (ay < box.minY + hgt * 0.3) atY = box.minY + hgt * 0.12;
                else atY = box.minY + hgt * 0.62;
                // High anchors land near the centre; others land on the side facing the anchor.
                // For width 0.6 that is 0.108 against 0.3.
                double reachOut = ay > box.maxY - 0.05 ? w * 0.18 : w * 0.5;
                Vector3f b = new Vector3f((float) (c.x + dir.x * reachOut - s.x),
                        (float) (atY - s.y),
                        (float) (c.z + dir.z * reachOut - s.z));
                float len = a.distance(b);
                // The chain sways and slackens a little over time.
                float sway = 0.75f + 0.25f * Mth.sin((e.now() + pt) * 0.17f + p.getId());
                // A chain 4 long sags 0.33 at full sway.
                float sag = (0.05f + len * 0.07f) * sway;
                h.chains.add(new Chain(a, b, Mth.clamp(reveal, 0, 1), sag, light));
            }
        }
    }

    private static void arms(PossessedBuildingEntity e, BuildingClient c,
                             Helm h, BuildingRenderer.State s, float pt) {
        Minecraft mc = Minecraft.getInstance();
        Player me = mc.player;
        if (me == null || !mc.options.getCameraType().isFirstPerson()
                || mc.getCameraEntity() != me || h.spot == null) return;

        // Held: your own arms grip the wheel. Releasing: the last driver's hands are still
        // on it, easing off.
        Vec3[] hands;
        // The rider's own hands, or, after letting go, the release pose if this player was the
        // last driver.
        if (me.getVehicle() == e) hands = c.hands.handsWorld(e, me, pt);
        else if (c.hands.releasedId == me.getId()) hands = c.hands.releaseWorld(e, pt);
        else return;
        if (hands == null) return;

        // The building's body yaw is used, so the shoulders turn with the helm rather than the
        // camera.
        float bodyYaw = Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot);
        double fx = Mth.lerp(pt, me.xo, me.getX());
        double fy = Mth.lerp(pt, me.yo, me.getY());
        double fz = Mth.lerp(pt, me.zo, me.getZ());
        for (int k = 0; k < 2; k++) {
            // Right shoulder first, then left.
            double side = (k == 0 ? 1 : -1) * FP_SHOULDER_SIDE;
            double rad = Math.toRadians(bodyYaw);
            // At yaw 0 the right shoulder sits at x - 0.31 and z - 0.06; the left at x + 0.31.
            double sx = fx - Math.cos(rad) * side + Math.sin(rad) * FP_SHOULDER_BACK;
            double sz = fz - Math.sin(rad) * side - Math.cos(rad) * FP_SHOULDER_BACK;
            double sy = fy + FP_SHOULDER_UP;

            // Stored relative to the render origin, like the chain ends.
            h.shoulders[k].set((float) (sx - s.x), (float) (sy - s.y), (float) (sz - s.z));
            h.hands[k].set((float) (hands[k].x - s.x), (float) (hands[k].y - s.y), (float) (hands[k].z - s.z));
        }
        h.bodyYaw = bodyYaw;

        PlayerSkin skin = ((AbstractClientPlayer) me).getSkin();
        h.skin = skin.body().texturePath();
        h.slim = skin.model() == PlayerModelType.SLIM;
        // Arms take the light at the player's eyes, not at the wheel.
        BlockPos ep = BlockPos.containing(me.getEyePosition(pt));
        h.armLight = LightCoordsUtil.pack(me.level().getBrightness(LightLayer.BLOCK, ep),
                me.level().getBrightness(LightLayer.SKY, ep));
        h.arms = true;
    }

    // ── submission ──

    static void submitWheel(Helm h, PoseStack ps, SubmitNodeCollector collector, int outline) {
        HelmSpot spot = h.spot;
        if (spot == null || h.growth <= 0f) return;
        FwipModel deck = FwipModels.get(M_DECK);
        FwipModel post = FwipModels.get(M_POST);
        FwipModel wheel = FwipModels.get(M_WHEEL);
        if (deck == null || post == null || wheel == null) return;
        RenderType type = RenderTypes.entityCutout(HELM_TEXTURE);

        // The order of operations: the deck settles in, the post rises out of its center, and the
        // wheel lands on the post's top while it spins in. Overlap is motion.
        float g = h.growth;
        // Deck grows over g 0 to 0.35, post over 0.2 to 0.55, wheel over 0.45 to 0.9. outBack
        // overshoots, so each part pops past full size before settling.
        float deckS = Ease.outBack(Ease.clamp01(g / 0.35f));
        float postS = Ease.outBack(Ease.clamp01((g - 0.2f) / 0.35f));
        float wheelS = Ease.outBack(Ease.clamp01((g - 0.45f) / 0.45f));
        // One extra full turn that unwinds as the wheel arrives.
        float spinIn = 360f * (1f - Ease.outCubic(Ease.clamp01((g - 0.45f) / 0.55f)));

        Vec3 feet = spot.localFeet();
        ps.pushPose();
        ps.translate(feet.x, feet.y, feet.z);
        // Turns the helm to the spot's facing about its feet.
        ps.rotate(new Quaternionf().rotationY(-Mth.DEG_TO_RAD * spot.facing.toYRot()));
        // The deck, under the helm point.
        if (deckS > 0.01f) {
            ps.pushPose();
            // Scales about a pivot at z 0.5, then shifts the unit model so its origin sits there.
            ps.translate(0, 0, 0.5f);
            // Height grows 1.5x faster than width, capped at 1; at deckS 0.5 the height is 0.75.
            ps.scale(deckS, Math.min(1f, deckS * 1.5f), deckS);
            ps.translate(-0.5f, 0, -1f);
            deck.submit(ps, collector, type, null, false, null,
                    h.light, OverlayTexture.NO_OVERLAY, -1, outline);
            ps.popPose();
        }
        // The post: rising straight up out of the deck.
        if (postS > 0.01f) {
            ps.pushPose();
            ps.translate(0, 0, 0.9f);
            // Width never drops below 0.6, so the post rises rather than swelling from a point.
            ps.scale(0.6f + 0.4f * postS, postS, 0.6f + 0.4f * postS);
            ps.translate(-0.5f, 0, -1.4f);
            post.submit(ps, collector, type, null, false, null,
                    h.light, OverlayTexture.NO_OVERLAY, -1, outline);
            ps.popPose();
        }
        // The wheel: on the post's top, turning in its vertical plane.
        if (wheelS > 0.01f) {
            ps.pushPose();
            // Pivot is the wheel hub; rotating before the centring shift spins the model about its
            // own middle.
            ps.translate(0, 1, 0.55f);
            ps.rotate(new Quaternionf().rotationZ(Mth.DEG_TO_RAD * (h.wheelAngle + spinIn)));
            ps.scale(wheelS, wheelS, wheelS);
            ps.translate(-0.5f, -0.5f, -0.5f);
            wheel.submit(ps, collector, type, null, false, null,
                    h.light, OverlayTexture.NO_OVERLAY, -1, outline);
            ps.popPose();
        }
        ps.popPose();
    }

    static void submitChains(Helm h, PoseStack ps, SubmitNodeCollector collector) {
        if (h.chains.isEmpty()) return;
        FwipModel link = FwipModels.get(M_LINK);
        FwipModel shackle = FwipModels.get(M_SHACKLE);
        if (link == null || shackle == null) return;
        RenderType type = RenderTypes.entityCutout(CHAIN_TEXTURE);
        Vector3f p = new Vector3f(), q = new Vector3f();
        for (Chain c : h.chains) {
            float len = c.a().distance(c.b());
            if (len < 1e-3f) continue;
            // Link count: length 1 gives ceil(6.45) = 7 links, never fewer than 2.
            int n = Math.max(2, (int) Math.ceil(len / LINK_STEP));
            // At least one link shows as soon as a chain exists, even at zero reveal.
            int shown = Math.max(1, Math.round(n * c.reveal()));
            for (int i = 0; i < shown; i++) {
                // Links sit at the centres of n equal steps from the anchor end outward, so reveal
                // unrolls from the anchor.
                float t0 = (i + 0.5f) / n;
                curve(c, t0, p);
                // A short forward step gives the tangent; the cap keeps it on the curve.
                curve(c, Math.min(1f, t0 + 0.02f), q);
                Vector3f dir = new Vector3f(q).sub(p);
                // A zero tangent would make normalize produce NaN, so it falls back to pointing
                // down.
                if (dir.lengthSquared() < 1e-8f) dir.set(0, -1, 0);
                dir.normalize();
                ps.pushPose();
                ps.translate(p.x, p.y, p.z);
                ps.rotate(new Quaternionf().rotationTo(0, 1, 0, dir.x, dir.y, dir.z));
                // Every other link is turned a quarter about its axis so neighbours interlock.
                if ((i & 1) == 1) ps.rotate(new Quaternionf().rotationY(Mth.HALF_PI));
                ps.translate(-0.5f, -0.5f, -0.5f);
                link.submit(ps, collector, type, null, false, null,
                        c.light(), OverlayTexture.NO_OVERLAY, -1, 0);
                ps.popPose();
            }
            // The shackle appears on the captive once the chain is fully out.
            if (c.reveal() >= 0.999f) {
                // Points the shackle along the last stretch of curve into the body.
                curve(c, 0.97f, q);
                Vector3f dir = new Vector3f(c.b()).sub(q);
                if (dir.lengthSquared() < 1e-8f) dir.set(0, -1, 0);
                dir.normalize();
                ps.pushPose();
                ps.translate(c.b().x, c.b().y, c.b().z);
                ps.rotate(new Quaternionf().rotationTo(0, 1, 0, dir.x, dir.y, dir.z));
                ps.translate(-0.5f, -0.5f, -0.5f);
                shackle.submit(ps, collector, type, null, false, null,
                        c.light(), OverlayTexture.NO_OVERLAY, -1, 0);
                ps.popPose();
            }
        }
    }

    private static void curve(Chain c, float t, Vector3f out) {
        out.set(c.a()).lerp(c.b(), t);
        // Parabolic drop: zero at both ends, equal to sag at t = 0.5 (4 * 0.25 = 1).
        out.y -= c.sag() * 4f * t * (1f - t);
    }

    // ── the arms (first person) ──
    //
    // The player model's own arm parts, baked from the stock PlayerModel mesh at runtime, posed
    // from shoulder to hand and drawn in the player's skin texture.

    /** @param isSlim whether to bake the slim arm model. */
    private static ModelPart[] armParts(boolean isSlim) {
        // Baked once per model type and cached.
        ModelPart[] parts = isSlim ? slim : wide;
        if (parts != null) return parts;
        ModelPart root = LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, isSlim), 64, 64)
                .bakeRoot();
        // Zero the arms' rest offsets and rotations so the pose stack alone places them.
        ModelPart r = root.getChild("right_arm"), l = root.getChild("left_arm");
        // Zeroing the rest offsets and angles lets the pose stack alone place and aim the arms.
        for (ModelPart p : new ModelPart[] {r, l}) p.z = p.y = p.x = p.zRot = p.yRot = p.xRot = 0f;
        parts = new ModelPart[] {r, l};
        if (isSlim) slim = parts;
        else wide = parts;
        return parts;
    }

    static void submitArms(Helm h, PoseStack ps, SubmitNodeCollector collector) {
        if (!h.arms || h.skin == null) return;
        ModelPart[] parts = armParts(h.slim);
        RenderType type = RenderTypes.entityTranslucent(h.skin);
        for (int k = 0; k < 2; k++) {
            Vector3f sh = h.shoulders[k];
            Vector3f hand = h.hands[k];
            Vector3f d = new Vector3f(hand).sub(sh);
            float len = d.length();
            // A hand on the shoulder gives no direction.
            if (len < 1e-4f) continue;
            d.div(len);

            // The shoulder-to-hand direction in the body's frame, mirrored into model space:
            // pitch and yaw aim the arm, a small fixed roll splays it outward.
            double yaw = Math.toRadians(h.bodyYaw);
            double fwdX = -Math.sin(yaw);
            double fwdZ = Math.cos(yaw);
            double rightX = -Math.cos(yaw);
            double rightZ = -Math.sin(yaw);
            // Negated because the later scale flips x and y into model space.
            float mx = (float) -(d.x * rightX + d.z * rightZ);
            float my = -d.y;
            float mz = (float) -(d.x * fwdX + d.z * fwdZ);
            // Model arms hang along +y, so a straight-down direction (my = 1) gives xRot 0.
            float xRot = -(float) Math.acos(Mth.clamp(my, -1f, 1f));
            float horizontal = (float) Math.sqrt(mx * mx + mz * mz);
            // Yaw is undefined for a vertical arm and is held at 0.
            float yRot = horizontal < 1e-5f ? 0f : (float) Math.atan2(-mx, -mz);
            // ±0.08 rad roll, mirrored per side.
            float zRot = (k == 0 ? 1 : -1) * 0.08f;
            float depth = FP_ARM_THICKNESS;
            // Stretch the arm so it reaches the hand, within limits.
            float stretch = Mth.clamp((len + 0.05f) / ARM_LENGTH, 0.85f, 1.45f);

            ps.pushPose();
            ps.translate(sh.x, sh.y, sh.z);
            // Face along the body's yaw.
            ps.rotate(new Quaternionf().rotationY(Mth.DEG_TO_RAD * (180f - h.bodyYaw)));
            // Player renderer scale, with x and y flipped into model space.
            ps.scale(-0.9375f, -0.9375f, 0.9375f);
            // rotationZYX: roll, yaw, pitch.
            ps.rotate(new Quaternionf().rotationZYX(zRot, yRot, xRot));
            // Thickness on x and z, stretch along the arm.
            ps.scale(depth, stretch, depth);
            collector.submitModelPart(parts[k], ps, type,
                    h.armLight, OverlayTexture.NO_OVERLAY, null);
            ps.popPose();
        }
    }

    /** Pitch and yaw that point a model arm along the given direction, as {xRot, yRot}. */
    static float[] armAngles(float mx, float my, float mz) {
        float l = (float) Math.sqrt(mx * mx + my * my + mz * mz);
        // A zero vector gives the rest pose.
        if (l < 1e-5f) return new float[] {0, 0};
        mx /= l;
        my /= l;
        mz /= l;
        float xRot = -(float) Math.acos(Mth.clamp(my, -1f, 1f));
        float horizontal = (float) Math.sqrt(mx * mx + mz * mz);
        float yRot = horizontal < 1e-5f ? 0f : (float) Math.atan2(-mx, -mz);
        return new float[] {xRot, yRot};
    }
}
