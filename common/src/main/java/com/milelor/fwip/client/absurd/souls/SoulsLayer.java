package com.milelor.fwip.client.absurd.souls;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.FwipRenderStateHolder;
import com.milelor.fwip.client.render.ModelBones;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** Extra visuals on living entities: beret, rope, tongue, fuse flash, phase glow and staged evolution. */
public final class SoulsLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends RenderLayer<S, M> {

    static final Identifier BERET_TEX = Fwip.id("textures/entity/absurd_souls/beret.png");
    static final Identifier ROPE_TEX = Fwip.id("textures/entity/absurd_souls/mime_rope.png");
    static final Identifier TONGUE_TEX = Fwip.id("textures/entity/absurd_souls/tongue.png");
    static final Identifier PLATES_TEX = Fwip.id("textures/entity/absurd_souls/plates.png");
    static final Identifier WINGS_TEX = Fwip.id("textures/entity/absurd_souls/wings.png");
    static final Identifier FINS_TEX = Fwip.id("textures/entity/absurd_souls/fins.png");
    static final Identifier SCALES_TEX = Fwip.id("textures/entity/absurd_souls/scales.png");
    static final Identifier PHASE_GLOW = Fwip.id("textures/entity/absurd_souls/phase_glow.png");

    private static final Identifier BERET = Fwip.id("absurd_souls/beret");
    private static final Identifier PLATE = Fwip.id("absurd_souls/plate");
    private static final Identifier WING = Fwip.id("absurd_souls/wing");
    private static final Identifier FIN = Fwip.id("absurd_souls/fin");
    private static final Identifier GILL = Fwip.id("absurd_souls/gill");

    /** bit 0 plates · 2 wings · 3 scales · 4 fin and gills */
    static final String EVOLUTION = "fwip:evolution";

    /**
     * Y points down in the model frame, so up is -Y.
     */
    private static final Vector3f UP = new Vector3f(0, -1, 0);
    private static final Vector3f BACK_UP = new Vector3f(0, -0.8f, 0.6f);
    private static final Vector3f LEFT = new Vector3f(1, 0, 0);
    private static final Vector3f RIGHT = new Vector3f(-1, 0, 0);

    private final LivingEntityRenderer<?, ?, ?> renderer;
    private final PoseStack scratchStack = new PoseStack();
    /**
     * These are reused by every helper in this layer; each value must be consumed before the next
     * helper overwrites it.
     */
    private final Quaternionf scratch = new Quaternionf();
    private final Quaternionf turn = new Quaternionf();
    private final Vector3f tmp = new Vector3f();
    private final SoulsDraw.Face face = new SoulsDraw.Face();

    public SoulsLayer(RenderLayerParent<S, M> parent, LivingEntityRenderer<?, ?, ?> renderer) {
        super(parent);
        this.renderer = renderer;
    }

    public static RenderLayer<?, ?> create(LivingEntityRenderer<?, ?, ?> renderer) {
        return new SoulsLayer<>(renderer, renderer);
    }

    /** When the evolution bit first showed up (per entity), so each evolution can bloom on its own. */
    private static final Int2ObjectOpenHashMap<Evo> EVO = new Int2ObjectOpenHashMap<>();
    /** When the stolen fuse was first seen, so the flash can quicken as the fuse runs down. */
    private static final Int2ObjectOpenHashMap<long[]> FUSE = new Int2ObjectOpenHashMap<>();

    private static final class Evo {
        final long[] since = new long[5];
        final long[] gone = new long[5]; // when a bit left the mask — 0 while it is present
        int mask;
    }

    /** A tongue flick: reaches toward a target entity or a fixed tip, then retracts. */
    record Tongue(int target, Vec3 tip, long start, int ticks) {}

    /**
     * Keyed by the flicking entity's id, so each entity has at most one tongue at a time.
     */
    static final Int2ObjectOpenHashMap<Tongue> TONGUES = new Int2ObjectOpenHashMap<>();

    static void clear() {
        EVO.clear();
        FUSE.clear();
        TONGUES.clear();
    }

    /** Once per tick: tongues expire, and the caches shed stale entries. */
    static void tick(long now) {
        if (!TONGUES.isEmpty()) {
            // An entry outlives its flick by 2 ticks; drawing already stops once age passes ticks.
            TONGUES.int2ObjectEntrySet()
                    .removeIf(e -> now - e.getValue().start() > e.getValue().ticks() + 2);
        }
        // Pruning runs only on ticks divisible by 100; tongue expiry above runs every tick.
        if (now % 100 != 0) return;
        // drop entries whose bits are gone and have finished fading
        EVO.keySet().removeIf(id ->
                com.milelor.fwip.client.ClientState.visual(id, EVOLUTION) == 0 && gone(EVO.get(id), now));
        FUSE.keySet().removeIf(id ->
                com.milelor.fwip.client.ClientState.visual(id, "fwip:stolen_fuse") == 0);
    }

    /** Nothing left the mask recently — nothing is fading, so the entry can go. */
    private static boolean gone(Evo e, long now) {
        // The 20-tick window is longer than the 8-tick fade, so an entry is never pruned while any
        // stage is still visibly shrinking.
        for (long g : e.gone) if (g > 0 && now - g < 20) return false;
        return true;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state,
                       float yRot, float xRot) {
        if (state.isInvisible) return;
        EntityVisual v = FwipRenderStateHolder.of(state);
        if (v == null) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        float pt = v.partialTick;
        int id = v.id;

        // an existing entry keeps rendering so removed stages can fade out
        int evolved = com.milelor.fwip.client.ClientState.visual(id, EVOLUTION);
        Evo held = EVO.get(id);
        // A held entry with a zero mask still renders, because its removed stages may be mid-fade.
        if (evolved != 0 || held != null)
            evolution(poseStack, collector, light, state, id, evolved, now, pt);

        if (com.milelor.fwip.client.ClientState.visual(id, "fwip:mime") != 0)
            beret(poseStack, collector, light, state);

        // the visual holds the rope target's entity id plus one
        int rope = com.milelor.fwip.client.ClientState.visual(id, "fwip:mime_rope");
        // The value is the target id plus one, so 0 means no rope while entity id 0 stays
        // representable.
        if (rope > 0)
            line(poseStack, collector, state, level.getEntity(rope - 1), null, pt, 0.55f, -0.35f,
                    ROPE_TEX, 0.05f, 0.10f, ARGB.color(150, 255, 255, 255), 0xF000F0);

        Tongue tongue = TONGUES.isEmpty() ? null : TONGUES.get(id);
        if (tongue != null) tongue(poseStack, collector, state, tongue, now, pt, light, level);

        // the visual's value is the fuse length in ticks
        int fuse = com.milelor.fwip.client.ClientState.visual(id, "fwip:stolen_fuse");
        if (fuse > 0) fuseFlash(poseStack, collector, light, state, id, fuse, now, pt);
        else if (!FUSE.isEmpty()) FUSE.remove(id);

        // second phase: a swirling energy glow over the whole model
        if (com.milelor.fwip.client.ClientState.visual(id, "fwip:second_phase") == 1) {
            float t = state.ageInTicks;
            collector.order(3).submitModel(getParentModel(), state, poseStack,
                    RenderTypes.energySwirl(PHASE_GLOW, (t * 0.02f) % 1f, (t * 0.015f) % 1f),
                    light, OverlayTexture.NO_OVERLAY, ARGB.color(255, 200, 170, 90),
                    null, state.outlineColor);
        }
    }

    /**
     * Moves from the model frame to the entity's feet: undoes the model's offset and flip and
     * divides out the stack's scale.
     */
    private static void toFeetFrame(PoseStack poseStack) {
        Matrix4f m = poseStack.last().pose();
        // The length of the first column gives the stack's scale; this assumes the scale is
        // uniform.
        float s = (float) Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01() + m.m02() * m.m02());
        if (s < 1.0e-5f) s = 1.0f; // a degenerate matrix falls back to unit scale
        // This reverses the -1.501 shift and the X/Y flip applied before the model is drawn,
        // leaving the origin at the feet.
        poseStack.translate(0.0f, 1.501f, 0.0f);
        poseStack.scale(-1.0f / s, -1.0f / s, 1.0f / s);
    }

    /** A beret on top of the head, tilted slightly and scaled to the head's top face. */
    private void beret(PoseStack poseStack, SubmitNodeCollector collector, int light, S state) {
        FwipModel model = FwipModels.get(BERET);
        if (model == null) return;
        ModelBones bones = ModelBones.of(getParentModel(), state.entityType);
        ModelBones.Bone h = bones.head();
        if (h == null || !h.visible()) return;
        if (SoulsDraw.face(h, UP, false, scratchStack, scratch, tmp, face) == null) return;
        poseStack.pushPose();
        ModelBones.applyChain(poseStack, h.chain, scratch);
        SoulsDraw.onFace(poseStack, face, 0.08f, 0, scratch);
        // scale to the smaller extent of the face
        float s = net.minecraft.util.Mth.clamp(Math.min(face.uExtent, face.vExtent) / 8f, 0.4f, 2.5f);
        poseStack.rotate(turn.rotationZ(0.18f));
        poseStack.scale(s, s, s);
        poseStack.translate(-0.5f, -0.02f, -0.5f);
        model.submit(poseStack, collector, RenderTypes.entityCutout(BERET_TEX), null,
                false, null, light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF, state.outlineColor);
        poseStack.popPose();
    }

    /**
     * A ribbon from a point on this entity to either another entity (at its centre) or a
     * fixed world position.
     */
    private void line(PoseStack poseStack, SubmitNodeCollector collector, S state,
                      @Nullable Entity to, @Nullable Vec3 at, float pt,
                      float up, float forward, Identifier tex, float w, float sag, int color,
                      int light) {
        Vec3 end;
        if (to != null) end = to.getPosition(pt).add(0, to.getBbHeight() * 0.5, 0);
        else if (at != null) end = at;
        else return;
        poseStack.pushPose();
        toFeetFrame(poseStack);
        Vector3f from = new Vector3f(0, state.boundingBoxHeight * up,
                state.boundingBoxWidth * forward);
        Vector3f w0 = new Vector3f((float) (end.x - state.x), (float) (end.y - state.y),
                (float) (end.z - state.z));
        // The world offset is rotated by the body yaw so the end point lands in the entity's own
        // frame.
        turn.rotationY((state.bodyRot - 180) * Mth.DEG_TO_RAD).transform(w0);
        float len = w0.distance(from);
        SoulsDraw.ribbon(poseStack, collector, RenderTypes.entityTranslucent(tex), from, w0,
                w, sag * len * 0.1f, Math.max(3, (int) (len * 2f)), color, light, 0.5f);
        poseStack.popPose();
    }

    /** The tongue's flick: ease-out travel to the tip over the first half, ease-in back home over the second. */
    private void tongue(PoseStack poseStack, SubmitNodeCollector collector, S state, Tongue t,
                        long now, float pt, int light, ClientLevel level) {
        float age = now - t.start() + pt;
        // With ticks = 10, half = 5: age 2.5 gives reach 0.75, age 5 gives 1, age 7.5 gives 0.75,
        // age 10 gives 0. The floor of 1 avoids dividing by zero for a 0- or 1-tick flick.
        float half = Math.max(1, t.ticks() / 2f);
        if (age < 0 || age > t.ticks()) return;
        float reach = age < half
                ? 1f - (1f - age / half) * (1f - age / half)
                : 1f - (age - half) / half * ((age - half) / half);
        // A negative target means the tongue aims at the fixed tip, and so does a target that no
        // longer exists in the level.
        Entity target = t.target() >= 0 ? level.getEntity(t.target()) : null;
        Vec3 end = target != null ? target.getPosition(pt)
                .add(0, target.getBbHeight() * 0.5, 0) : t.tip();
        // the tongue leaves the mouth, not the center of the mass
        Vec3 mouth = new Vec3(state.x, state.y + state.boundingBoxHeight * 0.8, state.z);
        Vec3 tip = mouth.add(end.subtract(mouth).scale(reach)); // the tongue extends, it does not teleport
        line(poseStack, collector, state, null, tip, pt, 0.8f, -0.45f, TONGUE_TEX,
                0.12f, 0, -1, light);
    }

    /** The stolen fuse: the body blinks white, faster and brighter as the fuse runs down. */
    private void fuseFlash(PoseStack poseStack, SubmitNodeCollector collector, int light, S state,
                           int id, int fuse, long now, float pt) {
        // The start is recorded on first sight and kept until the fuse visual drops to 0, so
        // progress keeps counting across frames.
        long[] start = FUSE.computeIfAbsent(id, k -> new long[]{now});
        float age = now - start[0] + pt;
        // The floor of 1 keeps a zero fuse from dividing by zero; p runs from 0 to 1 over the
        // fuse.
        float p = net.minecraft.util.Mth.clamp(age / Math.max(1, fuse), 0f, 1f);
        // the blink quickens and brightens with progress
        float pulse = (int) (age * (0.2f + 0.2f * p)) % 2 == 0 ? 0.3f + 0.7f * p : 0f;
        if (pulse <= 0) return;
        // The raw cast is needed because the renderer is held with wildcard type arguments.
        Identifier tex = ((LivingEntityRenderer) renderer).getTextureLocation(state);
        collector.order(2).submitModel(getParentModel(), state, poseStack,
                RenderTypes.entityTranslucent(tex), light,
                OverlayTexture.pack(pulse, false),
                ARGB.color(net.minecraft.util.Mth.floor(200f * pulse), 255, 255, 255),
                null, state.outlineColor);
    }

    // Removed stages fade out over GONE_FRAMES ticks instead of popping.
    private static final float GONE_FRAMES = 8f;

    /** Up to five accessories bloom over different bones, one per stage bit — and fade when removed. */
    private void evolution(PoseStack poseStack, SubmitNodeCollector collector, int light, S state,
                           int id, int mask, long now, float pt) {
        Evo e = EVO.get(id);
        if (e == null) EVO.put(id, e = new Evo());
        for (int b = 0; b < 5; b++) {
            int bit = 1 << b;
            // A stage starts growing only when since is 0, which holds for a new entry or after a
            // finished fade.
            if ((mask & bit) != 0 && e.since[b] == 0) { e.since[b] = now; e.gone[b] = 0; }
            else if ((mask & bit) == 0 && (e.mask & bit) != 0) { e.gone[b] = now; e.since[b] = Math.max(1, e.since[b]); }
        }
        e.mask = mask;
        float[] sc = new float[5];
        for (int b = 0; b < 5; b++) {
            if ((mask & (1 << b)) != 0) sc[b] = SoulsDraw.grow(now - e.since[b] + pt);
            else if (e.gone[b] > 0) {
                // With a stage removed 4 ticks ago and pt 0, g = 0.5 and the scale is 1 - 0.25 =
                // 0.75; at 8 ticks it reaches 0.
                float g = ((now - e.gone[b]) + pt) / GONE_FRAMES; // quadratic fade-out
                sc[b] = g < 1 ? 1f - g * g : 0f;
                // Clearing since here is what lets the same bit bloom from scratch the next time
                // it appears.
                if (g >= 1) { e.gone[b] = 0; e.since[b] = 0; } // fully gone — ready to grow again
            }
        }

        if (sc[3] > 0) collector.order(3).submitModel(getParentModel(), state, poseStack,
                RenderTypes.entityTranslucent(SCALES_TEX), light,
                LivingEntityRenderer.getOverlayCoords(state, 0f),
                ARGB.color(net.minecraft.util.Mth.floor(255f * Math.min(1f, sc[3])), 255, 255, 255),
                null, state.outlineColor);

        ModelBones bones = ModelBones.of(getParentModel(), state.entityType);
        // plates, wings and fin sit on the body's back face
        ModelBones.Bone body = bones.body();
        // All face lookups write into the shared face; plates, wings and fin read the body's back
        // face, so gills must run after this block, since their lookups overwrite it.
        boolean onBody = body != null && body.visible()
                && SoulsDraw.face(body, BACK_UP, true, scratchStack, scratch, tmp, face) != null;
        // Without a usable back face the body accessories are skipped, but gills can still draw.
        if (onBody && (sc[0] > 0 || sc[2] > 0 || sc[4] > 0)) {
            poseStack.pushPose();
            ModelBones.applyChain(poseStack, body.chain, scratch);
            float px = net.minecraft.util.Mth.clamp(Math.min(face.uExtent, face.vExtent) / 8f, 0.35f, 2.5f);
            if (sc[0] > 0) plates(poseStack, collector, light, state, px, sc[0]);
            if (sc[2] > 0) wings(poseStack, collector, light, state, px, sc[2], id);
            if (sc[4] > 0) fin(poseStack, collector, light, state, px, sc[4]);
            poseStack.popPose();
        }
        // gills mirror on the head's sides
        if (sc[4] > 0) gills(poseStack, collector, light, state, bones, sc[4]);
    }

    private void plates(PoseStack poseStack, SubmitNodeCollector collector, int light, S state,
                        float px, float grow) {
        FwipModel plate = FwipModels.get(PLATE);
        if (plate == null) return;
        RenderType type = RenderTypes.entityCutout(PLATES_TEX);
        // three plates along the back: u, v, scale, y offset
        float[][] at = {{0, -0.25f, 0.7f, -0.02f}, {0, 0.25f, 0.7f, -0.02f}, {0, 0, 0.8f, 0f}};
        for (float[] a : at) {
            poseStack.pushPose();
            SoulsDraw.onFace(poseStack, face, a[0], a[1], scratch);
            float s = px * grow * a[2];
            poseStack.scale(s, s, s);
            poseStack.translate(-0.5f, a[3], -0.5f);
            plate.submit(poseStack, collector, type, null, false, null, light,
                    OverlayTexture.NO_OVERLAY, 0xFFFFFFFF, state.outlineColor);
            poseStack.popPose();
        }
    }

    private void wings(PoseStack poseStack, SubmitNodeCollector collector, int light, S state,
                       float px, float grow, int id) {
        FwipModel wing = FwipModels.get(WING);
        if (wing == null) return;
        RenderType type = RenderTypes.entityCutout(WINGS_TEX);
        // spread wide and still while gliding; otherwise beat, faster while walking
        boolean gliding = com.milelor.fwip.client.ClientState.visual(id, "fwip:evolution_drift") != 0;
        float t = state.ageInTicks;
        float speed = state.walkAnimationSpeed > 0.05F ? 0.9F : 0.35F;
        float beat = gliding ? 0f : net.minecraft.util.Mth.sin(t * speed) * 0.55f;
        for (int side = -1; side <= 1; side += 2) {
            poseStack.pushPose();
            SoulsDraw.onFace(poseStack, face, side * 0.18f, -0.15f, scratch);
            // gliding splays the wings flat (≈ 77°); otherwise a tucked beat around ~31°
            float spread = gliding ? 1.35f : 0.55f + beat;
            poseStack.rotate(scratch.rotationZ(-side * spread));
            float s = px * grow * 1.6f;
            // A scale of -s on x mirrors the left wing, paired with the flipped rotation sign
            // above.
            poseStack.scale(side * s, s, s);
            poseStack.translate(0f, 0f, -0.5f);
            wing.submit(poseStack, collector, type, null, false, null, light,
                    OverlayTexture.NO_OVERLAY, 0xFFFFFFFF, state.outlineColor);
            poseStack.popPose();
        }
    }

    private void fin(PoseStack poseStack, SubmitNodeCollector collector, int light, S state,
                     float px, float grow) {
        FwipModel fin = FwipModels.get(FIN);
        if (fin == null) return;
        poseStack.pushPose();
        SoulsDraw.onFace(poseStack, face, 0f, 0.1f, scratch);
        float s = px * grow;
        poseStack.rotate(scratch.rotationZ(net.minecraft.util.Mth.sin(state.ageInTicks * 0.2f) * 0.08f));
        poseStack.scale(s, s, s);
        poseStack.translate(-0.5f, -0.05f, -0.5f);
        fin.submit(poseStack, collector, RenderTypes.entityCutout(FINS_TEX), null, false, null,
                light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF, state.outlineColor);
        poseStack.popPose();
    }

    private void gills(PoseStack poseStack, SubmitNodeCollector collector, int light, S state,
                       ModelBones bones, float grow) {
        FwipModel gill = FwipModels.get(GILL);
        ModelBones.Bone h = bones.head();
        if (gill == null || h == null || !h.visible()) return;
        RenderType type = RenderTypes.entityCutout(FINS_TEX);
        // A side without a usable face is skipped on its own; the other gill still draws.
        for (Vector3f side : new Vector3f[]{LEFT, RIGHT}) {
            if (SoulsDraw.face(h, side, false, scratchStack, scratch, tmp, face) == null) continue;
            poseStack.pushPose();
            ModelBones.applyChain(poseStack, h.chain, scratch);
            SoulsDraw.onFace(poseStack, face, 0.2f, 0.1f, scratch);
            float s = net.minecraft.util.Mth.clamp(Math.min(face.uExtent, face.vExtent) / 8f, 0.35f, 2f) * grow;
            poseStack.rotate(scratch.rotationX(net.minecraft.util.Mth.sin(state.ageInTicks * 0.3f) * 0.15f));
            poseStack.scale(s, s, s);
            poseStack.translate(-0.5f, -0.05f, -0.5f);
            gill.submit(poseStack, collector, type, null, false, null, light,
                    OverlayTexture.NO_OVERLAY, 0xFFFFFFFF, state.outlineColor);
            poseStack.popPose();
        }
    }

}
