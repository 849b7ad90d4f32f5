/*
 * Draws a phased spell entity as stacked translucent layers: a golden sky dome around the camera,
 * a cloud deck, a glyph chain, a flat rune, the sword models with glow and trail, a central light,
 * impact rays and client-side lightning bolts. extractRenderState copies entity values and the
 * interpolated client view into a State snapshot. submit then asks SwordShapes for each layer's
 * phase-dependent strength and skips layers that come out near zero. Geometry is built relative to
 * the entity origin, and the camera offset turns billboards and ribbons toward the viewer.
 * Sprites, render type, sword models and sky buffers are static and overwritten on use.
 */
package com.milelor.fwip.client.absurd.terrain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationStar;
import com.milelor.fwip.dart.behavior.absurd.terrain.StarSword;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/** Renders the celestial spell with pooled vertex data, pooled persistent VFX state and the atlas-baked sword model. */
public final class StarSwordRenderer extends EntityRenderer<StarSword, StarSwordRenderer.State> {
    /**
     * Every sprite id lives under entity/absurd_terrain/sword/ and is resolved in the items atlas
     * by sprites(). The three cloud sprites are picked per cloud quad by index.
     */
    static final Identifier GLYPHS = sprite("glyphs");
    static final Identifier LINE = sprite("line");
    static final Identifier HAZE = sprite("haze");
    static final Identifier LIGHT = sprite("light");
    static final Identifier GLOW = sprite("glow");
    static final Identifier TRAIL = sprite("trail");
    static final Identifier BLADE = sprite("blade");
    static final Identifier[] CLOUDS = {sprite("cloud_0"), sprite("cloud_1"), sprite("cloud_2")};

    /**
     * Model ids for FwipModels; sprites() rebuilds both models whenever the blade sprite or the
     * model generation changes.
     */
    static final Identifier BLADE_MODEL = Fwip.id("absurd_terrain/star_sword_blade");
    static final Identifier HILT_MODEL = Fwip.id("absurd_terrain/star_sword_hilt");

    /** Sword model length and guard height, in model units. */
    static final float MODEL_LENGTH = 48f;

    static final float MODEL_GUARD_Y = 20f;

    private static Identifier sprite(String name) {
        return Fwip.id("entity/absurd_terrain/sword/" + name);
    }

    /** Atlas sprites, looked up again on every frame. */
    private static final class Sprites {
        TextureAtlasSprite glyphs;
        TextureAtlasSprite line;
        TextureAtlasSprite haze;
        TextureAtlasSprite light;
        TextureAtlasSprite glow;
        TextureAtlasSprite trail;
        TextureAtlasSprite blade;
        /**
         * Indexed 0..2 to match CLOUDS; submitCloud picks one per sprite with (i + rnd·3) % 3.
         */
        final TextureAtlasSprite[] clouds = new TextureAtlasSprite[3];
    }

    /**
     * Single shared holder: sprites() overwrites every field on each call and returns this same
     * instance.
     */
    private static final Sprites SP = new Sprites();
    /**
     * Cached models, plus the blade sprite and generation they were built for; they start unset,
     * so the first sprites() call builds them.
     */
    private static @Nullable FwipModel bladeModel;
    private static @Nullable FwipModel hiltModel;
    private static @Nullable TextureAtlasSprite modelSprite;
    private static int modelGeneration = -1;

    /** Per-frame render snapshot. */
    public static final class State extends EntityRenderState {
        /**
         * Phase index from the entity; submit and submitSword branch on the values 0 to 8.
         */
        int phase;
        int duration;
        /**
         * Ticks of phase 4 during which the sword shakes; the hilt fade-in of that phase also
         * starts only after them.
         */
        int tremble;
        /** Stable per-sword seed derived from the entity id, so every VFX is deterministic. */
        int seed;

        /**
         * Ticks since the entity's stamp, from ConstellationStar.age with the partial tick; most
         * phase curves are driven by this.
         */
        float age;
        /**
         * Entity tick count plus partial tick; drives continuous motion such as swirl, pulses and
         * jitter, independent of phase.
         */
        float time;
        float radius;
        /** Outer radius the cloud spreads out to (≥ radius). */
        float cloudRadius;
        float length;
        float width;
        float embed;
        float fireStart;
        float growth;
        /** Fog / FX visibility range in blocks (client setting). */
        float fxRange;
        /** Skysphere dome radius in blocks (render-distance bounded). */
        float skyRadius;
        boolean struck;

        /** Sword axis; normalized, falls back to (0,-1,0). */
        final Vector3f dir = new Vector3f(0f, -1f, 0f);
        /** Chain glyph launch point, relative to the star. */
        final Vector3f chainFrom = new Vector3f();
        /** Distance from the star to its target. */
        float targetLength;

        /** Visual-only bolts; may be null. */
        @Nullable List<SwordClient.Bolt> bolts;
        /** Level game time at extract and frame partial, for per-bolt blinking. */
        long now;

        float partial;
    }

    public StarSwordRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No shadow for this effect.
        this.shadowRadius = 0f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public boolean shouldRender(StarSword entity, Frustum frustum, double camX, double camY, double camZ,
        float partialTicks) {
        // The frustum is not consulted here; only the entity's squared-distance check decides, so
        // the effect keeps drawing while its small hitbox is out of view.
        return entity.shouldRenderAtSqrDistance(entity.distanceToSqr(camX, camY, camZ));
    }

    /**
     * The hitbox is tiny compared to the effect, so the culling box is grown to
     * cover the cloud and the sword's reach.
     */
    @Override
    protected AABB getBoundingBoxForCulling(StarSword s, float partialTicks) {
        // Example: cloud radius 30 and sword length 20 give max(30, 40) + 8 = 48 blocks added on
        // every side.
        return s.getBoundingBox().inflate(Math.max(s.cloudRadius(), s.swordLength() * 2f) + 8f);
    }

    @Override
    public void extractRenderState(StarSword s, State st, float pt) {
        // super fills the shared fields, including the interpolated x, y, z that submit subtracts
        // from the camera position.
        super.extractRenderState(s, st, pt);
        long now = s.level().getGameTime();
        st.phase = s.phase();
        st.duration = s.duration();
        st.age = ConstellationStar.age(s.stampValue(), now, pt);
        st.time = s.tickCount + pt;
        st.radius = s.runeRadius();
        // The cloud never ends inside the rune: rune radius 10 gives at least 13, even if the
        // entity reports a smaller cloud radius.
        st.cloudRadius = Math.max(s.runeRadius() * 1.3f, s.cloudRadius());
        st.length = s.swordLength();
        st.width = s.swordWidth();
        st.embed = s.embedDepth();
        st.fireStart = s.fireStart();
        st.struck = s.struckEarth();
        st.tremble = s.swingTremble();
        // Multiplying by 31 only spreads seeds apart; rnd() does the mixing, and each effect
        // passes its own k values so streams stay distinct.
        st.seed = s.getId() * 31;
        st.chainFrom.set(s.chainFrom());
        Vector3fc t = s.target();
        // Only the length of the target offset is kept; the direction comes from the client view
        // below.
        st.targetLength = Mth.sqrt(t.x() * t.x() + t.y() * t.y() + t.z() * t.z());
        SwordClient.View v = SwordClient.view(s);
        // Interpolate the view direction; a degenerate sample falls back to straight down.
        st.dir.set(v.prevDir).lerp(v.dir, pt);
        if (st.dir.lengthSquared() < 1.0e-6f) {
            st.dir.set(0f, -1f, 0f);
        }
        // After the fallback the vector cannot be zero, so normalize never divides by zero.
        st.dir.normalize();
        st.growth = Mth.lerp(pt, v.prevGrowth, v.growth);
        st.bolts = v.bolts;
        // Floored at 1 because submitSky divides by half of this range.
        st.fxRange = (float) Math.max(1.0, SwordClient.settings().fxRange());
        // The dome follows the live render distance, clamped to a fixed range.
        st.skyRadius = Mth.clamp(Minecraft.getInstance().options.getEffectiveRenderDistance() * 16 * 0.6f, 40f, 110f);
        st.now = now;
        st.partial = pt;
    }

    /** Shared translucent render type over the items atlas, created lazily. */
    private static @Nullable RenderType fxType;

    private static void types() {
        // Built once and kept for the life of the class; every layer except the bolts and the
        // impact rays draws through it.
        if (fxType == null) {
            fxType = RenderTypes.entityTranslucent(TextureAtlas.LOCATION_ITEMS, false);
        }
    }

    private static Sprites sprites() {
        // getAtlasOrThrow fails loudly when the items atlas is absent instead of handing back null
        // sprites.
        TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.ITEMS);
        SP.glyphs = atlas.getSprite(GLYPHS);
        SP.line = atlas.getSprite(LINE);
        SP.haze = atlas.getSprite(HAZE);
        SP.light = atlas.getSprite(LIGHT);
        SP.glow = atlas.getSprite(GLOW);
        SP.trail = atlas.getSprite(TRAIL);
        SP.blade = atlas.getSprite(BLADE);
        for (int i = 0; i < 3; i++) {
            SP.clouds[i] = atlas.getSprite(CLOUDS[i]);
        }

        // Rebuild the sword models when the blade sprite or the model generation changes.
        int gen = FwipModels.generation();
        // The blade sprite is compared by identity, so an atlas rebuild that hands out a new
        // sprite object triggers a rebuild; null models force one too.
        if (SP.blade != modelSprite || gen != modelGeneration || bladeModel == null || hiltModel == null) {
            modelSprite = SP.blade;
            modelGeneration = gen;
            // Both models are built against the blade sprite, and submitSword draws them with
            // fxType over the items atlas.
            bladeModel = FwipModels.getOrMissing(BLADE_MODEL, 36f).inSprite(SP.blade);
            hiltModel = FwipModels.getOrMissing(HILT_MODEL, 12f).inSprite(SP.blade);
        }
        return SP;
    }

    @Override
    public void submit(State st, PoseStack ps, SubmitNodeCollector c, CameraRenderState camera) {
        // The render type and sprites must be ready before any layer runs, so these two calls come
        // first.
        types();
        Sprites sp = sprites();
        int phase = st.phase;
        float age = st.age;
        int dur = st.duration;

        // Camera position relative to the entity.
        Vec3 cam = camera.pos;
        // Layer geometry is expressed relative to the entity's render position, so the camera is
        // converted into that frame once here.
        float cx = (float) (cam.x - st.x);
        float cy = (float) (cam.y - st.y);
        float cz = (float) (cam.z - st.z);

        // Layers go out in this order: sky, cloud, chain, rune, sword, light, impact, bolts. The
        // 0.003 cut-off sits below one alpha step: white(0.003) floors 0.765 to 0.
        float sky = SwordShapes.skyGold(phase, age, dur);
        if (sky > 0.003f) {
            submitSky(st, ps, c, sp, cx, cy, cz, sky, SwordShapes.skyBands(phase, age));
        }

        float cloud = SwordShapes.cloudAlpha(phase, age, dur);
        if (cloud > 0.003f) {
            submitCloud(st, ps, c, sp, camera, cloud, SwordShapes.cloudGrowth(phase, age, dur),
                    SwordShapes.cloudParting(phase, age), SwordShapes.lightAlpha(phase, age, dur));
        }

        float chain = SwordShapes.chainAlpha(phase, age, dur);
        if (chain > 0.003f) {
            submitChain(st, ps, c, sp, camera, chain);
        }

        float rune = SwordShapes.runeAlpha(phase, age, dur);
        if (rune > 0.003f) {
            submitRune(st, ps, c, sp, rune, SwordShapes.runeCrisp(phase, age, dur));
        }

        submitSword(st, ps, c, sp, camera);

        float light = SwordShapes.lightAlpha(phase, age, dur);
        if (light > 0.003f) {
            submitLight(st, ps, c, sp, camera, light, SwordShapes.lightSize(phase, age, dur));
        }
        // The impact only plays during the first 30 ticks of phase 6, and only if the entity
        // reported striking the ground.
        if (phase == 6 && st.struck && age < 30f) {
            submitImpact(st, ps, c, sp, camera);
        }

        // The sky bolts run on their own clock, independent of phase.
        if (st.bolts != null && !st.bolts.isEmpty()) {
            submitBolts(st, ps, c, cx, cy, cz);
        }

        // Base entity submission still runs after all effect layers.
        super.submit(st, ps, c, camera);
    }

    /**
     * Writes one full vertex for the entity-translucent format. u and v are local 0..1 coordinates
     * mapped into the sprite's atlas rectangle. Every vertex gets no overlay, the same fixed
     * packed light value the sword models use, and an upward normal.
     */
    private static void vtx(VertexConsumer b, PoseStack.Pose pose, float x, float y, float z,
        TextureAtlasSprite s, float u, float v, int color) {
        b.addVertex(pose, x, y, z).setColor(color).setUv(s.getU(u), s.getV(v))
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0f, 1f, 0f);
    }

    /** Forwards to another consumer but forces every normal to point straight up. */
    private static final class UpNormals implements VertexConsumer {
        /**
         * Rebound by of() before each use; the single instance UP_NORMALS keeps whichever target
         * was set last.
         */
        private VertexConsumer to;

        UpNormals of(VertexConsumer target) {
            this.to = target;
            return this;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            to.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            to.setColor(r, g, b, a);
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            to.setColor(color);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            to.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            to.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            to.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv3(float u, float v) {
            to.setUv3(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            // The incoming normal is dropped, so model vertices carry the same (0, 1, 0) normal
            // that vtx gives every effect quad.
            to.setNormal(0f, 1f, 0f);
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            to.setLineWidth(width);
            return this;
        }
    }

    /**
     * Shared forwarder used by the model callbacks in submitSword.
     */
    private static final UpNormals UP_NORMALS = new UpNormals();

    /** ARGB shorthand for a white quad at the given alpha 0..1. */
    private static int white(float alpha) {
        // Example: alpha 0.5 gives floor(127.5) = 127; values outside 0..1 are clamped to 0 or
        // 255.
        return ARGB.color(Mth.clamp(Mth.floor(alpha * 255f), 0, 255), 255, 255, 255);
    }

    /**
     * Each channel is clamped to 0..1 first, so callers may pass overshooting values without them
     * wrapping.
     */
    private static int rgba(float a, float r, float g, float b) {
        return ARGB.colorFromFloat(Mth.clamp(a, 0f, 1f), Mth.clamp(r, 0f, 1f),
            Mth.clamp(g, 0f, 1f), Mth.clamp(b, 0f, 1f));
    }

    /** Deterministic hash of (seed, i, k) mapped to [0, 1). */
    private static float rnd(int seed, int i, int k) {
        // Each input is multiplied by its own odd constant and summed; the shifts and multiply
        // below then fold high bits into low ones.
        int h = seed * 0x27d4eb2d + i * 0x165667b1 + k * 0x9e3779b9;
        h ^= h >>> 15;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        // Only the low 24 bits are kept and divided by 2^24, so the result is at most
        // 16777215/16777216 and never reaches 1.
        return (h & 0xffffff) / (float) 0x1000000;
    }

    /** Sky dome grid, refilled every frame into shared static buffers. */
    private static final int SKY_RINGS = 28;
    private static final int SKY_SEGS = 56;
    /**
     * 29 rings of 57 vertices: the extra row and column repeat the seam, so every cell has four
     * corners. That is 1653 vertices and 4959 floats.
     */
    private static final float[] SKY_POS = new float[(SKY_RINGS + 1) * (SKY_SEGS + 1) * 3];
    private static final int[] SKY_COL = new int[(SKY_RINGS + 1) * (SKY_SEGS + 1)];

    /** Top of the cloud deck below the star, and its vertical spread. */
    static final float DECK_TOP = -1.8f;
    static final float DECK_DEPTH = 3.2f;

    /**
     * The golden sky dome around the camera. It brightens toward the sword, carries
     * faint rays converging on it and optional moving bands, and fades out with the
     * camera's distance from the sword.
     */
    private static void submitSky(State st, PoseStack ps, SubmitNodeCollector c, Sprites sp,
        float cx, float cy, float cz, float gold, float bands) {
        // Distance from the entity to the camera, since cx, cy, cz is the camera relative to the
        // entity.
        float dist = Mth.sqrt(cx * cx + cy * cy + cz * cz);

        // Fade out between half and the full FX range.
        float near = 1f - SwordShapes.smooth((dist - st.fxRange * 0.5f) / (st.fxRange * 0.5f));
        // Example: fxRange 64 keeps full strength up to 32 blocks; the fade argument is 0.5 at 48
        // and 1 at 64.
        float a = gold * near;
        if (a <= 0.003f) {
            return;
        }

        // r points from the camera toward the entity. Within one block that direction is
        // unreliable, so straight up is used instead.
        float rx = 0f;
        float ry = 1f;
        float rz = 0f;
        if (dist > 1f) {
            rx = -cx / dist;
            ry = -cy / dist;
            rz = -cz / dist;
        }
        Vector3f r = new Vector3f(rx, ry, rz);
        // r1 and r2 complete a frame around r; skyVertices measures each vertex's ray angle in it.
        Vector3f r1 = perpendicular(r);
        Vector3f r2 = new Vector3f(r).cross(r1);

        // Captured as finals for the deferred geometry callback.
        final float R = st.skyRadius;
        final float t = st.time;
        TextureAtlasSprite s = sp.light;

        // The dome is centered on the camera; each grid cell becomes one quad.
        c.submitCustomGeometry(ps, fxType, (pose, b) -> {
            // The shared buffers are filled inside the callback, right before the loop reads them,
            // so each callback reads its own fill.
            skyVertices(r, r1, r2, cx, cy, cz, R, t, a, bands);
            for (int i = 0; i < SKY_RINGS; i++) {
                for (int j = 0; j < SKY_SEGS; j++) {
                    // Corners of cell (i, j) in the 57-wide grid: k1 is the next segment, k3 the
                    // same segment on the next ring, and k2 the diagonal. For i = 0, j = 0 they
                    // are 0, 1, 58, 57.
                    int k0 = i * (SKY_SEGS + 1) + j;
                    int k1 = k0 + 1;
                    int k2 = k0 + SKY_SEGS + 2;
                    int k3 = k0 + SKY_SEGS + 1;
                    // Every vertex samples the sprite's centre, so the dome's colour comes only
                    // from SKY_COL.
                    vtx(b, pose, SKY_POS[k0 * 3], SKY_POS[k0 * 3 + 1], SKY_POS[k0 * 3 + 2], s, 0.5f, 0.5f, SKY_COL[k0]);
                    vtx(b, pose, SKY_POS[k1 * 3], SKY_POS[k1 * 3 + 1], SKY_POS[k1 * 3 + 2], s, 0.5f, 0.5f, SKY_COL[k1]);
                    vtx(b, pose, SKY_POS[k2 * 3], SKY_POS[k2 * 3 + 1], SKY_POS[k2 * 3 + 2], s, 0.5f, 0.5f, SKY_COL[k2]);
                    vtx(b, pose, SKY_POS[k3 * 3], SKY_POS[k3 * 3 + 1], SKY_POS[k3 * 3 + 2], s, 0.5f, 0.5f, SKY_COL[k3]);
                }
            }
        });
    }

    private static void skyVertices(Vector3f r, Vector3f r1, Vector3f r2, float cx,
        float cy, float cz, float R, float t, float a, float bands) {
        int k = 0;
        for (int i = 0; i <= SKY_RINGS; i++) {
            // Elevation runs from 0.16 rad below the horizon up to the zenith, so the dome dips
            // slightly under eye level.
            final float el = Mth.lerp(i / (float) SKY_RINGS, -0.16f, Mth.HALF_PI);
            float y = Mth.sin(el);
            float q = Mth.cos(el);
            // The foot argument goes from 0 at the lowest ring to 1 at an elevation of 0.12 rad,
            // fading the dome's lower rim.
            float foot = SwordShapes.smooth((el + 0.16f) / 0.28f);
            for (int j = 0; j <= SKY_SEGS; j++) {
                final float az = j / (float) SKY_SEGS * Mth.TWO_PI;
                float x = Mth.cos(az) * q;
                float z = Mth.sin(az) * q;

                // Forward-scattered brightness toward the sword.
                float toward = Math.max(0f, x * r.x + y * r.y + z * r.z);
                float t2 = toward * toward;
                float t4 = t2 * t2;
                // Example: toward 1 gives 0.45 + 0.30 + 0.25 = 1.0, while toward 0.5 gives only
                // about 0.525, so the boost is narrow around the sword direction.
                float glow = 0.45f + 0.30f * t2 + 0.25f * t4 * t4 * t2;

                // Zenith crowns brightest: the shell reads as overarching sky, not a collar ring.
                float overhead = 0.72f + 0.28f * Math.max(0f, y);

                // A soft azimuthal ray-field around the sword direction.
                float ra = (float) Math.atan2(x * r2.x + y * r2.y + z * r2.z,
                    x * r1.x + y * r1.y + z * r1.z);
                // Nine spokes per full turn; the factor ranges 0.78..1.22 before it is scaled by
                // smooth(toward · 1.3), so rays only show near the sword direction.
                float rays = 1f + 0.22f * Mth.sin(ra * 9f + t * 0.012f)
                    * SwordShapes.smooth(toward * 1.3f);

                // Moving horizontal bands.
                float band = 0f;
                if (bands > 0.003f) {
                    float s = 0.5f + 0.5f * Mth.sin(el * 15f + t * 1.6f
                        + 0.6f * Mth.sin(az * 2f + t * 0.3f));
                    // Squaring twice gives s^4, sharpening each sine crest into a thin band.
                    s *= s;
                    s *= s;
                    band = bands * s;
                }

                // The glow term is clamped to 1 before the band is added, so bands can push past
                // it until rgba clamps the final alpha.
                float alpha = a * foot * (Mth.clamp(glow * overhead * rays, 0f, 1f) * 0.88f + band * 0.55f);
                // The forward rim and the bands whiten.
                float w = Mth.clamp(t4 * t2 * 0.7f + band, 0f, 1f);

                // Vertices are offsets from the entity, so adding the camera offset centres the
                // dome of radius R on the camera.
                SKY_POS[k * 3] = cx + x * R;
                SKY_POS[k * 3 + 1] = cy + y * R;
                SKY_POS[k * 3 + 2] = cz + z * R;
                // w = 0 gives a deep gold (1, 0.82, 0.32); w = 1 gives a pale cream (1, 0.98,
                // 0.85).
                SKY_COL[k] = rgba(alpha, 1f, Mth.lerp(w, 0.82f, 0.98f), Mth.lerp(w, 0.32f, 0.85f));
                k++;
            }
        }
    }

    private static Vector3f perpendicular(Vector3f v) {
        // Crossing with up degenerates when v is nearly vertical, so the x axis is used once |v.y|
        // reaches 0.9.
        Vector3f p = Math.abs(v.y) < 0.9f
            ? new Vector3f(v).cross(0f, 1f, 0f)
            : new Vector3f(v).cross(1f, 0f, 0f);
        return p.normalize();
    }

    /**
     * Cloud deck: sprites grow out from the rune radius R toward cloudRadius, slowly
     * swirl, and are warmed by the light near the inner edge.
     */
    private static void submitCloud(State st, PoseStack ps, SubmitNodeCollector c, Sprites sp,
        CameraRenderState camera, float alpha, float growth, float parting, float lit) {
        float R = st.radius;
        float Rc = st.cloudRadius;
        // Sprite count follows the cloud band width: Rc − R = 20 gives round(64) = 64. It never
        // drops below 48 or exceeds 260.
        int n = Mth.clamp(Math.round((Rc - R) * 3.2f), 48, 260);
        // The inner edge opens outward as the cloud parts.
        float inner = R * (1.02f + 0.30f * parting);
        float swirl = st.time * 0.0012f;
        // drift pushes sprites outward as the cloud fades: alpha 1 keeps 1.0, alpha 0 gives 1.3.
        float drift = 1f + (1f - alpha) * 0.30f;

        c.submitCustomGeometry(ps, fxType, (pose, b) -> {
            for (int i = 0; i < n; i++) {
                // Inner sprites grow first, outer ones later: radial bloom.
                float frac = rnd(st.seed, i, 1);
                // sqrt(frac) biases sprites toward the outer radii, where the annulus has more
                // area to fill.
                float rr = Mth.lerp(Mth.sqrt(frac), inner, Rc);
                // Sprites are spread evenly by index, with up to 0.8 of a slot of jitter. Inner
                // sprites (small frac) swirl faster by the factor 1.4 − frac.
                float a = (i + rnd(st.seed, i, 2) * 0.8f) / n * Mth.TWO_PI
                    + swirl * (1.4f - frac);
                // Example: growth 0.5 gives g ≈ 0.89 for frac 0 but 0.1 for frac 1; any sprite
                // whose g is still zero or less is skipped.
                float g = SwordShapes.clamp01((growth * 1.25f - frac * 0.55f) / 0.7f);
                if (g <= 0f) {
                    continue;
                }
                float grow = SwordShapes.outBack(g);
                // Sprites travel from the rune radius R out to rr. outBack may overshoot, so it is
                // clamped for position but not for size.
                float r = Mth.lerp(SwordShapes.clamp01(grow), R, rr) * drift;
                float size = ((Rc - R) * (0.30f + rnd(st.seed, i, 3) * 0.22f) + R * 0.16f)
                    * (0.35f + 0.65f * grow)
                    * (1f + 0.06f * Mth.sin(st.time * 0.03f + i * 1.7f));
                float px = Mth.cos(a) * r;
                float pz = Mth.sin(a) * r;
                // Heights fall between DECK_TOP and DECK_TOP − DECK_DEPTH, here −1.8 to −5.0.
                float py = DECK_TOP - rnd(st.seed, i, 4) * DECK_DEPTH;

                float al = alpha * SwordShapes.smooth(g * 2.5f)
                    * (0.82f + rnd(st.seed, i, 5) * 0.18f);
                // The light warms the cloud from the inside out.
                float edge = 1f - SwordShapes.clamp01((r - R) / Math.max(1f, Rc - R));
                float warm = SwordShapes.clamp01(lit) * edge * edge * 0.85f;
                // Grey base shade, slightly bluish, varied per sprite.
                float shade = 0.24f + 0.09f * rnd(st.seed, i, 6);
                // Unlit, blue is the largest channel (shade · 1.25), giving a cool grey; fully
                // warmed the colour becomes (1, 0.78, 0.46).
                int col = rgba(al, Mth.lerp(warm, shade * 0.92f, 1f),
                    Mth.lerp(warm, shade * 0.96f, 0.78f), Mth.lerp(warm, shade * 1.25f, 0.46f));

                // The random offset keeps neighbouring sprites from always cycling through the
                // cloud textures in the same order.
                TextureAtlasSprite s = sp.clouds[(i + (int) (rnd(st.seed, i, 8) * 3f)) % 3];
                float turn = rnd(st.seed, i, 7) * Mth.TWO_PI + swirl * 3f;
                float ct = Mth.cos(turn);
                float stn = Mth.sin(turn);
                boolean flip = rnd(st.seed, i, 9) < 0.5f;
                float h = size * 0.5f;
                // rx, rz and ux, uz are two perpendicular half-size axes in the horizontal plane,
                // turned by turn, so each quad lies flat at height py.
                float rx = ct * h;
                float rz = stn * h;
                float ux = -stn * h;
                float uz = ct * h;
                // flip mirrors the texture horizontally for about half of the sprites.
                float u0 = flip ? 1f : 0f;
                float u1 = flip ? 0f : 1f;
                vtx(b, pose, px - rx - ux, py, pz - rz - uz, s, u0, 1f, col);
                vtx(b, pose, px + rx - ux, py, pz + rz - uz, s, u1, 1f, col);
                vtx(b, pose, px + rx + ux, py, pz + rz + uz, s, u1, 0f, col);
                vtx(b, pose, px - rx + ux, py, pz - rz + uz, s, u0, 0f, col);
            }
        });
    }

    /** Visual-only lightning bolts; each fades over its life and dims on odd ticks. */
    private static void submitBolts(State st, PoseStack ps, SubmitNodeCollector c,
        float cx, float cy, float cz) {
        // Local copy, so the callback reads a non-null list even if the field is reassigned.
        List<SwordClient.Bolt> bolts = st.bolts;
        if (bolts == null) {
            return;
        }
        // Game time plus partial tick, compared with each bolt's start in ticks.
        final float now = st.now + st.partial;

        c.submitCustomGeometry(ps, RenderTypes.lightning(), (pose, b) -> {
            for (int k = 0; k < bolts.size(); k++) {
                SwordClient.Bolt bolt = bolts.get(k);

                float age = now - bolt.start();
                // Bolts that have not started yet, or are past life + 1 ticks, are skipped.
                if (age < 0f || age > bolt.life() + 1f) {
                    continue;
                }
                // Fade over the bolt's life, dimmed on odd ticks.
                float f = 1f - age / (bolt.life() + 1f);
                if ((int) age % 2 == 1) {
                    f *= 0.55f;
                }
                int a = Mth.clamp(Mth.floor(f * 255f * SwordClient.flash(0.5f)), 0, 255);
                int col = ARGB.color(a, ARGB.red(bolt.color()), ARGB.green(bolt.color()), ARGB.blue(bolt.color()));
                // pts holds x, y, z triples, and each step joins one point to the next: 3 points
                // (9 floats) make 2 segments, at i = 0 and i = 3.
                final float[] p = bolt.pts();
                final float w = bolt.width();
                for (int i = 0; i + 5 < p.length; i += 3) {
                    ribbonColor(b, pose, p[i], p[i + 1], p[i + 2], p[i + 3], p[i + 4], p[i + 5],
                        w, cx, cy, cz, col);
                }
            }
        });
    }

    /**
     * Builds one quad from a to b whose width axis is perpendicular both to the segment and to the
     * line from a to the camera, so it faces the viewer. Only position and colour are written, for
     * the lightning render type. A segment aimed straight at the camera gives a zero cross product
     * and is skipped.
     */
    private static void ribbonColor(VertexConsumer b, PoseStack.Pose pose, float ax, float ay,
        float az, float bx, float by, float bz, float w, float cx, float cy, float cz, int col) {
        float dx = bx - ax;
        float dy = by - ay;
        float dz = bz - az;
        float tx = cx - ax;
        float ty = cy - ay;
        float tz = cz - az;
        float sx = dy * tz - dz * ty;
        float sy = dz * tx - dx * tz;
        float sz = dx * ty - dy * tx;
        float l = Mth.sqrt(sx * sx + sy * sy + sz * sz);
        if (l < 1.0e-5f) {
            return;
        }
        // Scales the side vector to half the width, so the quad spans w across.
        float k = w * 0.5f / l;
        sx *= k;
        sy *= k;
        sz *= k;

        b.addVertex(pose, ax - sx, ay - sy, az - sz).setColor(col);
        b.addVertex(pose, bx - sx, by - sy, bz - sz).setColor(col);
        b.addVertex(pose, bx + sx, by + sy, bz + sz).setColor(col);
        b.addVertex(pose, ax + sx, ay + sy, az + sz).setColor(col);
    }

    /** Camera-facing glyphs strung along the chain path, up to its current head. */
    private static void submitChain(State st, PoseStack ps, SubmitNodeCollector c, Sprites sp,
        CameraRenderState camera, float alpha) {
        float R = st.radius;
        // The chain path is measured once; head is how far along it the glyphs have travelled this
        // frame.
        float total = SwordShapes.chainLength(R, st.chainFrom);
        float head = total * SwordShapes.chainProgress(st.phase, st.age, st.duration);
        // Spacing and size scale with the rune radius but have floors: R = 20 gives spacing 1.24
        // and size 1.4. The count is capped at 600 glyphs.
        float spacing = Math.max(0.6f, R * 0.062f);
        float size = Math.max(0.7f, R * 0.07f);
        int count = Math.min(600, (int) (head / spacing));

        TextureAtlasSprite s = sp.glyphs;
        c.submitCustomGeometry(ps, fxType, (pose, b) -> {
            // One billboard basis for the whole chain: every glyph faces the camera.
            Vector3f p = new Vector3f();
            // Camera right and up vectors, so every quad lies in a plane facing the viewer.
            Vector3f right = new Vector3f(1f, 0f, 0f).rotate(camera.orientation);
            Vector3f up = new Vector3f(0f, 1f, 0f).rotate(camera.orientation);
            float h = size * 0.5f;
            for (int i = 0; i <= count; i++) {
                // Glyphs are laid from the head backwards; once d would go negative, the start of
                // the chain has been reached.
                final float d = head - i * spacing;
                if (d < 0f) {
                    break;
                }
                SwordShapes.chainPoint(R, st.chainFrom, d, p);
                // The newest glyphs at the head are drawn larger and brighter.
                float fresh = SwordShapes.clamp01(1f - i / 4f);
                // fresh is 1 at the head and 0 from the fifth glyph on. The scale is also capped
                // at 1/h, so a glyph's half-extent never exceeds one block.
                float k = Math.min(1f + 0.5f * fresh, 1f / h);
                int g = SwordShapes.glyph(i, 3);
                // The glyph sheet is read as a 4×4 grid of 0.25 cells: g = 6 gives column 2, row
                // 1, so u0 = 0.5 and v0 = 0.25.
                float u0 = (g % 4) * 0.25f;
                float v0 = (g / 4) * 0.25f;
                int col = white(alpha * (0.85f + 0.15f * fresh));
                float rx = right.x * h * k;
                float ry = right.y * h * k;
                float rz = right.z * h * k;
                float ux = up.x * h * k;
                float uy = up.y * h * k;
                float uz = up.z * h * k;
                // v0 + 0.25 goes on the bottom corners, so each glyph stands upright on screen.
                vtx(b, pose, p.x - rx - ux, p.y - ry - uy, p.z - rz - uz, s, u0, v0 + 0.25f, col);
                vtx(b, pose, p.x + rx - ux, p.y + ry - uy, p.z + rz - uz, s, u0 + 0.25f, v0 + 0.25f, col);
                vtx(b, pose, p.x + rx + ux, p.y + ry + uy, p.z + rz + uz, s, u0 + 0.25f, v0, col);
                vtx(b, pose, p.x - rx + ux, p.y - ry + uy, p.z - rz + uz, s, u0, v0, col);
            }
        });
    }

    /**
     * The flat rune: a haze annulus, hair rings, two overlapping squares forming an
     * eight-pointed star, and two counter-rotating glyph bands, all scaled by the
     * rune radius.
     */
    private static void submitRune(State st, PoseStack ps, SubmitNodeCollector c, Sprites sp, float alpha, float crisp) {
        float R = st.radius;
        // Brief haze flare at the start of phase 2.
        float flare = st.phase == 2 ? SwordShapes.clamp01(1f - st.age / 14f) : 0f;
        // The haze fades and the lines sharpen as crisp rises from 0 to 1. Haze can exceed alpha
        // (1.45 · alpha at crisp 0 with full flare), which clamp01 caps before white().
        float haze = alpha * (0.95f - 0.60f * crisp + 0.50f * flare);
        float lines = alpha * (0.25f + 0.75f * crisp);
        // Slow rotation from the continuous clock; the star and the inner glyph band derive their
        // speeds from it.
        float turn = st.time * 0.0021f;

        // The haze goes out as its own submission, separate from the line work below.
        c.submitCustomGeometry(ps, fxType, (pose, b) ->
            annulus(b, pose, sp.haze, R * 0.40f, R * 1.07f, 64,
                white(SwordShapes.clamp01(haze) * 0.85f)));

        c.submitCustomGeometry(ps, fxType, (pose, b) -> {
            int col = white(lines);

            // Concentric hair rings.
            ring(b, pose, sp.line, R * 1.0f, R * 0.030f, col);
            ring(b, pose, sp.line, R * 0.962f, R * 0.017f, col);
            ring(b, pose, sp.line, R * 0.775f, R * 0.021f, col);
            ring(b, pose, sp.line, R * 0.535f, R * 0.013f, col);
            ring(b, pose, sp.line, R * 0.415f, R * 0.013f, col);

            // Two squares rotated 45° apart, with a slow counter-spin against the bands.
            float star = R * 0.762f;
            float w = R * 0.016f;
            float rot = -turn * 0.4f;
            for (int sq = 0; sq < 2; sq++) {
                // Each square's corners sit 90° apart on a circle of radius star. The second
                // square is offset by π/4, giving eight points.
                float off = sq * Mth.HALF_PI * 0.5f + rot;
                for (int k = 0; k < 4; k++) {
                    float a0 = off + k * Mth.HALF_PI;
                    float a1 = off + (k + 1) * Mth.HALF_PI;
                    flatLine(b, pose, sp.line,
                        Mth.cos(a0) * star, Mth.sin(a0) * star,
                        Mth.cos(a1) * star, Mth.sin(a1) * star, w, col);
                }
            }

            // Glyph bands: 30 outer, 26 inner turning the other way.
            glyphRing(b, pose, sp.glyphs, R * 0.872f, R * 0.150f, 30, turn, 1, col);
            // Different salts are passed so the two bands' glyph picks need not match at the same
            // index.
            glyphRing(b, pose, sp.glyphs, R * 0.475f, R * 0.088f, 26, -turn * 1.6f, 7, col);
        });
    }

    /**
     * The texture wraps once around the annulus in u and runs from the inner edge (v = 0) to the
     * outer edge (v = 1).
     */
    private static void annulus(VertexConsumer b, PoseStack.Pose pose, TextureAtlasSprite s,
        float r0, float r1, int segs, int col) {
        for (int i = 0; i < segs; i++) {
            float a0 = (float) i / segs * Mth.TWO_PI;
            float a1 = (float) (i + 1) / segs * Mth.TWO_PI;
            float c0 = Mth.cos(a0);
            float s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1);
            float s1 = Mth.sin(a1);
            float u0 = (float) i / segs;
            float u1 = (float) (i + 1) / segs;
            vtx(b, pose, c0 * r0, 0f, s0 * r0, s, u0, 0f, col);
            vtx(b, pose, c1 * r0, 0f, s1 * r0, s, u1, 0f, col);
            vtx(b, pose, c1 * r1, 0f, s1 * r1, s, u1, 1f, col);
            vtx(b, pose, c0 * r1, 0f, s0 * r1, s, u0, 1f, col);
        }
    }

    /** A thin flat circle as quads, with the texture tiled along it. */
    private static void ring(VertexConsumer b, PoseStack.Pose pose, TextureAtlasSprite s,
        float r, float w, int col) {
        // Tiles are about four widths long: r = 10, w = 0.3 gives round(52.4) = 52 tiles. split
        // keeps at least 64 segments for a round outline, so 52 tiles get ceil(64/52) = 2 segments
        // each, 104 in all.
        int tiles = Math.max(8, Math.round(Mth.TWO_PI * r / (w * 4f)));
        int split = Math.max(1, (int) Math.ceil(64.0 / tiles));
        int segs = tiles * split;
        float r0 = r - w * 0.5f;
        float r1 = r + w * 0.5f;
        for (int i = 0; i < segs; i++) {
            float a0 = (float) i / segs * Mth.TWO_PI;
            float a1 = (float) (i + 1) / segs * Mth.TWO_PI;
            float c0 = Mth.cos(a0);
            float s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1);
            float s1 = Mth.sin(a1);
            // u restarts each tile, so one copy of the texture spans split consecutive segments.
            int j = i % split;
            float u0 = (float) j / split;
            float u1 = (float) (j + 1) / split;
            vtx(b, pose, c0 * r0, 0f, s0 * r0, s, u0, 0f, col);
            vtx(b, pose, c1 * r0, 0f, s1 * r0, s, u1, 0f, col);
            vtx(b, pose, c1 * r1, 0f, s1 * r1, s, u1, 1f, col);
            vtx(b, pose, c0 * r1, 0f, s0 * r1, s, u0, 1f, col);
        }
    }

    private static void flatLine(VertexConsumer b, PoseStack.Pose pose, TextureAtlasSprite s,
        float x0, float z0, float x1, float z1, float w, int col) {
        float dx = x1 - x0;
        float dz = z1 - z0;
        float l = Mth.sqrt(dx * dx + dz * dz);
        // Degenerate lines are dropped because the normal below divides by l.
        if (l < 1.0e-4f) {
            return;
        }
        // Tiled along the run so the texture keeps its scale on long lines.
        float nx = -dz / l * w * 0.5f;
        float nz = dx / l * w * 0.5f;
        // Example: for R = 10 a star-square side is 7.62 · √2 ≈ 10.78 long; at width 0.16 that
        // gives round(16.8) = 17 tiles.
        int tiles = Math.max(1, Math.round(l / (w * 4f)));
        for (int i = 0; i < tiles; i++) {
            float f0 = (float) i / tiles;
            float f1 = (float) (i + 1) / tiles;
            float ax = x0 + dx * f0;
            float az = z0 + dz * f0;
            float bx = x0 + dx * f1;
            float bz = z0 + dz * f1;
            vtx(b, pose, ax - nx, 0f, az - nz, s, 0f, 0f, col);
            vtx(b, pose, bx - nx, 0f, bz - nz, s, 1f, 0f, col);
            vtx(b, pose, bx + nx, 0f, bz + nz, s, 1f, 1f, col);
            vtx(b, pose, ax + nx, 0f, az + nz, s, 0f, 1f, col);
        }
    }

    private static void glyphRing(VertexConsumer b, PoseStack.Pose pose, TextureAtlasSprite s,
        float r, float size, int count, float turn, int salt, int col) {
        float h = size * 0.5f;
        for (int i = 0; i < count; i++) {
            float a = turn + (float) i / count * Mth.TWO_PI;
            float ca = Mth.cos(a);
            float sa = Mth.sin(a);
            // Tangent along +u, outward along +v.
            float ox = ca;
            float oz = sa;
            float tx = -sa;
            float tz = ca;
            float px = ca * r;
            float pz = sa * r;
            int g = SwordShapes.glyph(i, salt);
            float u0 = (g % 4) * 0.25f;
            float v0 = (g / 4) * 0.25f;
            // v0 + 0.25 sits on the inner edge and v0 on the outer, so each glyph's top points
            // away from the centre.
            vtx(b, pose, px - tx * h - ox * h, 0f, pz - tz * h - oz * h, s, u0, v0 + 0.25f, col);
            vtx(b, pose, px + tx * h - ox * h, 0f, pz + tz * h - oz * h, s, u0 + 0.25f, v0 + 0.25f, col);
            vtx(b, pose, px + tx * h + ox * h, 0f, pz + tz * h + oz * h, s, u0 + 0.25f, v0, col);
            vtx(b, pose, px - tx * h + ox * h, 0f, pz - tz * h + oz * h, s, u0, v0, col);
        }
    }

    /** Central glow, a pulsing bloom, and a short flash early in phase 2. */
    private static void submitLight(State st, PoseStack ps, SubmitNodeCollector c, Sprites sp,
        CameraRenderState camera, float alpha, float size) {
        float R = st.radius;
        // pulse stays within 0.92..1.08, built from two sines at unrelated rates.
        float pulse = 1f + 0.05f * Mth.sin(st.time * 0.9f) + 0.03f * Mth.sin(st.time * 2.3f);
        // An outer soft halo at three times the size and 35% alpha rolls backwards; the inner
        // bloom at twice the size pulses and rolls forwards.
        billboard(ps, c, camera, sp.light, 0f, 0f, 0f, R * size * 3f, white(alpha * 0.35f), -st.time * 0.15f);
        billboard(ps, c, camera, sp.light, 0f, 0f, 0f, R * size * 2f * pulse, white(alpha), st.time * 0.3f);

        if (st.phase == 2 && st.age < 16f) {
            // The flash rises linearly over the first 4 ticks and falls to 0 by tick 16: age 2 and
            // age 10 both give 0.5, all scaled by flash(0.35).
            float f = SwordShapes.clamp01(st.age < 4f ? st.age / 4f : 1f - (st.age - 4f) / 12f)
                * SwordClient.flash(0.35f);
            billboard(ps, c, camera, sp.light, 0f, 0f, 0f, R * 4.5f, white(f * 0.9f), 0f);
        }
    }

    /** Camera-facing billboard with optional roll. */
    private static void billboard(PoseStack ps, SubmitNodeCollector c,
        CameraRenderState camera,
        TextureAtlasSprite s, float x, float y, float z, float size, int col, float spinDeg) {
        // Non-positive sizes return before pushPose, so the pose stack stays balanced.
        if (size <= 0f) {
            return;
        }
        ps.pushPose();
        ps.translate(x, y, z);
        // Rotating by the camera orientation turns the local XY plane toward the viewer; the roll
        // then spins the quad within that plane.
        ps.rotate(camera.orientation);
        if (spinDeg != 0f) {
            ps.rotateDegrees(Axis.ZP, spinDeg);
        }
        float h = size * 0.5f;
        c.submitCustomGeometry(ps, fxType, (pose, b) -> {
            vtx(b, pose, -h, -h, 0f, s, 0f, 1f, col);
            vtx(b, pose, h, -h, 0f, s, 1f, 1f, col);
            vtx(b, pose, h, h, 0f, s, 1f, 0f, col);
            vtx(b, pose, -h, h, 0f, s, 0f, 0f, col);
        });
        ps.popPose();
    }

    /** Blade and hilt models plus glow and trail, posed along the sword axis. */
    private static void submitSword(State st, PoseStack ps, SubmitNodeCollector c, Sprites sp,
        CameraRenderState camera) {
        int phase = st.phase;
        float age = st.age;
        int dur = st.duration;
        // No blade in phases 0 and 1.
        if (phase == 0 || phase == 1) {
            return;
        }
        final float L = st.length;
        // L · 20/48 + L · 16/48 = 0.75 · L, for example 18 for L = 24.
        final float blade = L * 20f / MODEL_LENGTH + L * 16f / MODEL_LENGTH;
        // Phase 8 uses the interpolated client-side growth.
        float growth = phase == 8 ? st.growth : SwordShapes.swordGrowth(phase, age, dur);
        float f;
        // f is the distance from the entity origin to the tip along dir.
        switch (phase) {
            case 2 -> f = blade * growth;
            case 5 -> {
                // Accelerate from the fire start toward the target.
                float u = SwordShapes.clamp01((age + 1f) / dur);
                // Example: dur 20, age 9 gives u = 0.5, so the tip has covered 25% of the way from
                // fireStart to the target.
                f = st.fireStart + (st.targetLength - st.fireStart) * u * u;
            }
            case 6, 7 -> f = st.targetLength;
            case 8 -> f = blade * growth;
            default -> f = blade;
        }
        float tip = f;
        float bladeNow = blade * growth;
        // The guard sits behind the tip by the currently grown blade length.
        float guard = tip - bladeNow;
        float bladeA;
        float hiltA;
        float glowA;
        switch (phase) {
            case 2 -> {
                bladeA = SwordShapes.smooth(age / 8f);
                hiltA = 0.2f * bladeA;
                glowA = bladeA;
            }
            case 3 -> {
                bladeA = 1f;
                hiltA = 0.2f;
                glowA = 1f;
            }
            case 4 -> {
                bladeA = 1f;
                // In phase 4 the hilt fade-in starts only after the tremble ticks, then climbs
                // from 0.2 toward 0.7 over the rest of the phase.
                hiltA = 0.2f + 0.5f * SwordShapes.smooth((age - st.tremble) / Math.max(1f, dur - st.tremble));
                glowA = 1f;
            }
            case 5 -> {
                bladeA = 1f;
                // Floored at 0.7, so the hilt does not dip at the start of phase 5.
                hiltA = Math.max(0.7f, SwordShapes.smooth(age / 2f));
                glowA = 1f;
            }
            case 6 -> {
                bladeA = 1f;
                hiltA = 1f;
                glowA = 0.85f + 0.15f * Mth.sin(st.time * 0.18f);
            }
            case 7 -> {
                // Phase 7 fades the hilt out by 55% of the phase and the blade from 25% on. The
                // glow gets a bump centred at 12% before following the blade down.
                float p = SwordShapes.clamp01(age / dur);
                hiltA = 1f - SwordShapes.smooth(p / 0.55f);
                bladeA = 1f - SwordShapes.smooth((p - 0.25f) / 0.75f);
                glowA = (1f + 0.8f * SwordShapes.smooth(1f - Math.abs(p - 0.12f) / 0.12f)) * bladeA;
            }
            case 8 -> {
                bladeA = 1f - SwordShapes.smooth(age / dur);
                hiltA = 0.2f * bladeA;
                glowA = bladeA;
            }
            default -> { // other phases draw nothing
                bladeA = hiltA = glowA = 0f;
            }
        }
        // When both blade and hilt are effectively invisible, nothing is drawn, trail and glow
        // included.
        if (bladeA <= 0.003f && hiltA <= 0.003f) {
            return;
        }

        // One transform for the whole blade, plus a small jitter while it trembles.
        Vector3f d = new Vector3f(st.dir);
        float shake = 0f;
        if (phase == 3) {
            shake = 0.05f;
        } else if (phase == 4 && age < st.tremble) {
            // Phase 4 shake ramps from 0.05 to 0.15 across the tremble ticks; after that it drops
            // to 0.
            shake = 0.05f + 0.10f * age / Math.max(1, st.tremble);
        } else if (phase == 2) {
            shake = 0.02f * growth;
        }
        // Each axis sums two sines at different rates, so the offset scales with shake · width and
        // can reach 1.5 times that.
        float jx = shake * st.width * (Mth.sin(st.time * 5.7f) + 0.5f * Mth.sin(st.time * 11.3f));
        float jy = shake * st.width * (Mth.sin(st.time * 6.3f + 1.0f) + 0.5f * Mth.sin(st.time * 9.1f));
        float jz = shake * st.width * (Mth.sin(st.time * 4.9f + 2.0f) + 0.5f * Mth.sin(st.time * 12.7f));

        // Orthonormal basis with the model's +Y pointing back along the sword axis.
        Vector3f side = new Vector3f(d).cross(0f, 1f, 0f);
        if (side.lengthSquared() < 1.0e-4f) {
            side.set(1f, 0f, 0f); // vertical axis: any side vector works
        }
        side.normalize();
        Vector3f y = new Vector3f(d).negate();
        Vector3f z = new Vector3f(side).cross(y).normalize();
        // Matrix3f takes its values column by column, so side, y and z become the images of model
        // x, y and z.
        Matrix3f basis = new Matrix3f(side.x, side.y, side.z, y.x, y.y, y.z, z.x, z.y, z.z);
        // setFromNormalized expects an orthonormal matrix, which the normalizations above provide.
        Quaternionf rot = new Quaternionf().setFromNormalized(basis);

        // Model units are sixteenths before scaling (the −1.25 offset is 20/16). The 48-unit model
        // therefore spans 3, and scale L/3 stretches it to the full sword length at growth 1.
        float scale = L / 3f * growth;

        // Camera position relative to the entity.
        Vec3 cam = camera.pos;
        final float cx = (float) (cam.x - st.x);
        final float cy = (float) (cam.y - st.y);
        final float cz = (float) (cam.z - st.z);
        float gx = d.x * guard + jx;
        float gy = d.y * guard + jy;
        float gz = d.z * guard + jz;
        float tx = d.x * tip + jx;
        float ty = d.y * tip + jy;
        float tz = d.z * tip + jz;

        // Trail behind the blade during phase 5 and early phase 6.
        if (phase == 5 || phase == 6 && age < 8f) {
            submitTrail(st, ps, c, sp, d, side, guard, cx, cy, cz, phase == 5 ? 1f : 1f - age / 8f);
        }

        // Camera-facing glow ribbon from the guard to the tip.
        if (glowA > 0.003f) {
            // Glow width is 2.4 times the sword width, shrinking with growth.
            float gw = st.width * 2.4f * growth;
            int col = white(Mth.clamp(glowA * 0.7f, 0f, 1f));
            TextureAtlasSprite s = sp.glow;
            c.submitCustomGeometry(ps, fxType, (pose, b) ->
                ribbonUv(b, pose, s, gx, gy, gz, tx, ty, tz, gw, cx, cy, cz, col, 0f, 1f));
        }

        // Local copies, so the deferred callbacks keep this frame's models even if sprites()
        // rebuilds the statics later.
        FwipModel bm = bladeModel;
        FwipModel hm = hiltModel;
        if (bm == null || hm == null) {
            return;
        }
        ps.pushPose();
        // Pose order: move to the guard, align to the sword axis, scale, then shift the model's
        // guard centre onto the origin.
        ps.translate(gx, gy, gz);
        ps.rotate(rot);
        ps.scale(scale, scale, scale);
        ps.translate(-0.5f, -1.25f, -0.5f); // model (8,20,8): the guard center
        int bladeCol = white(bladeA);
        int hiltCol = white(hiltA);
        if (bladeA > 0.003f) {
            c.submitCustomGeometry(ps, fxType, (pose, b) ->
                bm.compileInto(pose, UP_NORMALS.of(b), 15728880, OverlayTexture.NO_OVERLAY, bladeCol));
        }
        if (hiltA > 0.003f) {
            c.submitCustomGeometry(ps, fxType, (pose, b) ->
                hm.compileInto(pose, UP_NORMALS.of(b), 15728880, OverlayTexture.NO_OVERLAY, hiltCol));
        }
        ps.popPose();
    }

    /** Camera-facing textured ribbon from a to b, built as one quad. */
    private static void ribbonUv(VertexConsumer b, PoseStack.Pose pose, TextureAtlasSprite s,
        float ax, float ay, float az, float bx, float by, float bz, float w,
        float cx, float cy, float cz, int col, float v0, float v1) {
        // Unlike ribbonColor, the camera is measured from the segment midpoint rather than from a.
        float dx = bx - ax;
        float dy = by - ay;
        float dz = bz - az;
        float mx = (ax + bx) * 0.5f;
        float my = (ay + by) * 0.5f;
        float mz = (az + bz) * 0.5f;
        float tx = cx - mx;
        float ty = cy - my;
        float tz = cz - mz;
        float sx = dy * tz - dz * ty;
        float sy = dz * tx - dx * tz;
        float sz = dx * ty - dy * tx;
        float l = Mth.sqrt(sx * sx + sy * sy + sz * sz);
        if (l < 1.0e-5f) {
            return;
        }
        float k = w * 0.5f / l;
        sx *= k;
        sy *= k;
        sz *= k;
        // u runs across the width and v along the length, from v0 at a to v1 at b.
        vtx(b, pose, ax - sx, ay - sy, az - sz, s, 0f, v0, col);
        vtx(b, pose, bx - sx, by - sy, bz - sz, s, 0f, v1, col);
        vtx(b, pose, bx + sx, by + sy, bz + sz, s, 1f, v1, col);
        vtx(b, pose, ax + sx, ay + sy, az + sz, s, 1f, v0, col);
    }

    /** Trail behind the hilt, plus thin streaks scattered around it. */
    private static void submitTrail(State st, PoseStack ps, SubmitNodeCollector c, Sprites sp,
        Vector3f d, Vector3f side, float guard, float cx, float cy, float cz, float alpha) {
        // The hilt is a quarter of the sword length (12 of 48 units), and the trail begins behind
        // it.
        float hilt = st.length * 12f / MODEL_LENGTH;
        float end = guard - hilt;
        // The tail reaches back at most 90 blocks and never past the entity origin at 0.
        float start = Math.max(0f, end - 90f);
        if (end - start < 0.5f) {
            return;
        }
        // normal and side span the plane across the sword axis; each streak offset is placed on a
        // circle in that plane.
        Vector3f normal = new Vector3f(side).cross(d).normalize();
        final float W = st.width;
        int col = white(alpha * 0.9f);

        TextureAtlasSprite s = sp.trail;
        c.submitCustomGeometry(ps, fxType, (pose, b) -> {
            // The main tail.
            ribbonUv(b, pose, s, d.x * end, d.y * end, d.z * end, d.x * start, d.y * start, d.z * start,
                W * 1.7f, cx, cy, cz, col, 0f, 1f);
            for (int i = 0; i < 16; i++) {
                float a = rnd(st.seed, i, 11) * Mth.TWO_PI;
                // Each streak sits 1.2 to 6.2 widths off the axis, lags the guard by up to 1.5
                // sword lengths and is 0.5 to 1.7 lengths long, clipped at the tail start.
                float rr = W * (1.2f + rnd(st.seed, i, 12) * 5f);
                float ox = (side.x * Mth.cos(a) + normal.x * Mth.sin(a)) * rr;
                float oy = (side.y * Mth.cos(a) + normal.y * Mth.sin(a)) * rr;
                float oz = (side.z * Mth.cos(a) + normal.z * Mth.sin(a)) * rr;
                float lag = rnd(st.seed, i, 13) * st.length * 1.5f;
                float len = st.length * (0.5f + rnd(st.seed, i, 14) * 1.2f);
                float s0 = guard - lag;
                float s11 = Math.max(start, s0 - len);
                // Streaks clipped shorter than half a block are dropped.
                if (s0 - s11 < 0.5f) {
                    continue;
                }
                int lc = white(alpha * (0.4f + 0.4f * rnd(st.seed, i, 15)));
                ribbonUv(b, pose, s, d.x * s0 + ox, d.y * s0 + oy, d.z * s0 + oz,
                    d.x * s11 + ox, d.y * s11 + oy, d.z * s11 + oz,
                    W * (0.08f + rnd(st.seed, i, 16) * 0.12f), cx, cy, cz, lc, 0f, 1f);
            }
        });
    }

    /** Impact flash and radial rays at the strike point. */
    private static void submitImpact(State st, PoseStack ps, SubmitNodeCollector c, Sprites sp,
        CameraRenderState camera) {
        // The flash sits at the target distance minus the embed depth, raised by half a block.
        float at = st.targetLength - st.embed;
        float ix = st.dir.x * at;
        float iy = st.dir.y * at + 0.5f;
        float iz = st.dir.z * at;
        float age = st.age;
        // The rays hold full strength for 3 ticks, then fade over the next 22.
        float fade = 1f - SwordShapes.smooth((age - 3f) / 22f);
        // Sizes scale with sword length but never below 1: L = 30 gives k = 3.
        float k = Math.max(1f, st.length / 10f);
        float calm = SwordClient.flash(0.45f);
        // The flash sphere is drawn even after the rays have faded; it fades linearly over 16
        // ticks.
        float sphere = SwordShapes.clamp01(1f - age / 16f);
        billboard(ps, c, camera, sp.light, ix, iy, iz,
            st.width * 4f * k * (0.6f + SwordShapes.outCubic(age / 6f)), white(sphere * calm), age * 2f);

        if (fade <= 0.003f) {
            return;
        }

        // Rays run from a warm core colour, with alpha up to 150, to a fully transparent outer
        // colour at the tips.
        int inner = ARGB.color(Mth.clamp(Mth.floor(150f * fade * calm), 0, 255), 255, 244, 214);
        int outer = ARGB.color(0, 255, 214, 140);
        final float grow = SwordShapes.outCubic(age / 6f);
        c.submitCustomGeometry(ps, RenderTypes.dragonRays(), (pose, b) -> {
            for (int i = 0; i < 26; i++) {
                float az = rnd(st.seed, i, 21) * Mth.TWO_PI;
                // About three quarters of the rays hug the ground at up to 0.14 rad. The rest rise
                // 0.18 to 0.63 rad and are 40% shorter.
                boolean flat = rnd(st.seed, i, 22) < 0.75f;
                float el = flat ? rnd(st.seed, i, 23) * 0.14f : 0.18f + rnd(st.seed, i, 24) * 0.45f;
                float len = (5f + rnd(st.seed, i, 25) * 18f) * k * grow * (flat ? 1f : 0.6f);
                float w = (0.4f + rnd(st.seed, i, 26) * 1.2f) * k;
                float dx = Mth.cos(az) * Mth.cos(el);
                float dy = Mth.sin(el);
                float dz = Mth.sin(az) * Mth.cos(el);
                // Horizontal vector perpendicular to the ray's azimuth, used to widen the tip
                // sideways.
                float px = -dz;
                float pz = dx;
                float pl = Mth.sqrt(px * px + pz * pz);
                if (pl < 1.0e-4f) {
                    continue;
                }
                px /= pl;
                pz /= pl;
                float ex = ix + dx * len;
                float ey = iy + dy * len;
                float ez = iz + dz * len;
                // Three triangles per ray: a flat taper from core to tip plus a raised fin.
                b.addVertex(pose, ix, iy, iz).setColor(inner);
                b.addVertex(pose, ex - px * w, ey, ez - pz * w).setColor(outer);
                b.addVertex(pose, ex + px * w, ey, ez + pz * w).setColor(outer);

                b.addVertex(pose, ix, iy, iz).setColor(inner);
                b.addVertex(pose, ex + px * w, ey, ez + pz * w).setColor(outer);
                b.addVertex(pose, ex, ey + w * 0.6f, ez).setColor(outer);

                b.addVertex(pose, ix, iy, iz).setColor(inner);
                b.addVertex(pose, ex, ey + w * 0.6f, ez).setColor(outer);
                b.addVertex(pose, ex - px * w, ey, ez - pz * w).setColor(outer);
            }
        });
    }

}
