package com.milelor.fwip.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ClientPrefs;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.stuck.StuckDart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Builds, from the baked dart models, everything one dart needs to draw.
 *
 * Model choice follows the type path: {@code dart/<path>} (barbed: {@code dart/<path>_barbed},
 * then {@code dart_barbed}), else the built-in {@code dart}. Textures follow
 * {@code textures/entity/dart/<path>_barbed.png} for barbed darts when present, else
 * {@code <path>.png}, else the plain art. An optional {@code _glow} texture adds a glow layer.
 *
 * The tip is taken from the model's bounds: centered in x/y, at the front face in z. Only a
 * model with no elements at all falls back to {@link #TIP_PX}.
 */
public final class DartModels {

    private DartModels() {}

    /** The forward axis, unit length. */
    public static final Vector3f FORWARD = new Vector3f(0F, 0F, -1F);

    /** Whether the tip is taken from the model's bounds instead of {@link #TIP_PX}. */
    public static final boolean AUTO_TIP = true;

    /** Fallback tip point (model px) for a model with no elements. */
    public static final Vector3f TIP_PX = new Vector3f(8F, 8F, 0F);

    /** Fallback dart length along the model, px. */
    public static final float LENGTH_PX = 11F;

    /** 1 px in model units. */
    public static final float PX = 1F / 16F;

    /** The configured sink depth of a stuck dart. */
    public static float sinkFraction () {

        return CoreValues.Stuck.DEPTH.f();
    }

    /**
     * The per-texture pieces of one dart: draw it with {@link #submit}.
     * <p>
     * {@code animated} lists the dart's atlas sprites that are animated; each is passed to
     * {@link DartAtlas#markShown} every time the dart is drawn.
     */
    public record Visual(
            FwipModel model, Identifier texture, RenderType solid, RenderType emissive, @Nullable FwipModel glowModel,
            // Null when the pack has no glow art.
            @Nullable RenderType glowOverlay, float tipX, float tipY, float tipZ, float lengthPx,
            Identifier[] animated
    ) {

        /** Full length, blocks. */
        public float length () {

            return lengthPx * PX;
        }

        /**
         * Draw this dart's model with its tip at the current origin, then the glow overlay at
         * full brightness if there is one and glowing tips are enabled.
         */
        public void submit (
                PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outline,
                boolean glowing
        ) {

            // Marking happens on every draw, before submitting, for atlas sprites only.
            for (Identifier sprite : animated) DartAtlas.markShown(sprite);

            pose.pushPose();
            // The tip moves to the origin. A tip of (8, 8, 0) px shifts by (-0.5, -0.5, 0) blocks.
            pose.translate(-tipX * PX, -tipY * PX, -tipZ * PX);

            // The preference is read on every draw and gates both the emissive pass and the glow
            // overlay.
            boolean glows = ClientPrefs.Look.GLOWING_TIPS.on();
            model.submit(pose, collector, solid, emissive, glowing && glows, null, light, overlay, -1, outline);

            // The glow needs both its model and its render type; build sets either both or
            // neither.
            if (glows && glowModel != null && glowOverlay != null) {
                // 15728880: full-bright packed light
                glowModel.submit(pose, collector, glowOverlay, null, false, null, 15728880, overlay,
                                 -1, 0);
            }

            pose.popPose();
        }
    }

    /**
     * Per dart type, a predicate deciding whether a stuck dart of that type glows.
     */
    private static final Map<Identifier, Predicate<StuckDart>> STUCK_GLOW = new ConcurrentHashMap<>();

    /** Declare when stuck darts of a type glow; a type that never calls this stays dark. */
    public static void registerStuckGlow (DartType type, Predicate<StuckDart> glows) {

        STUCK_GLOW.put(type.id(), glows);
    }

    /**
     * Whether this stuck dart glows. A type with no {@link #registerStuckGlow} rule stays dark.
     * The common path is an empty-map check.
     */
    public static boolean stuckGlows (StuckDart dart) {

        // With no rules registered, the lookup is skipped.
        if (STUCK_GLOW.isEmpty()) return false;

        Predicate<StuckDart> p = STUCK_GLOW.get(dart.dartType());
        return p != null && p.test(dart);
    }

    /** Indexed by {@link DartType#index()}. */
    private static Visual[] normal = new Visual[0];
    /**
     * Both arrays are replaced whole by rebuild, never filled in place.
     */
    private static Visual[] barbed = new Visual[0];

    /** The {@link FwipModels#generation()} the arrays were built from: a reload rebuilds lazily. */
    private static int builtFor = -1;

    static synchronized void invalidate () {

        // -1 marks the arrays stale so the next get rebuilds them. The alpha cache is cleared too,
        // so fallback textures are rescanned.
        builtFor = -1;
        PARTIAL_ALPHA.clear();
    }

    /** Drop the built visuals on every model reload; the next {@link #get} rebuilds them. */
    static {

        // Registered once, when the class is first loaded.
        FwipModels.onReload(DartModels::invalidate);
    }

    /**
     * Per-PNG translucent-pixel scan result, cached for the per-texture fallback path. The
     * atlas path needs no cache of its own: {@link DartAtlas} records translucency once per
     * reload.
     */
    private static final Map<Identifier, Boolean> PARTIAL_ALPHA = new ConcurrentHashMap<>();

    /** A dart by its type id. A type this build does not know resolves to
        {@link DartTypes#PLAIN}. */
    public static Visual get (Identifier dartType, boolean isBarbed) {

        // A path not known to DartTypes falls back to the plain type rather than failing.
        DartType t = DartTypes.byPath(dartType.getPath());

        return get(t != null ? t : DartTypes.PLAIN, isBarbed);
    }

    /**
     * The visual for a dart type, cached per (type, barbed) on the baked-model generation: after
     * a reload the next call rebuilds against the fresh models.
     */
    public static Visual get (DartType type, boolean isBarbed) {

        // A quick unlocked check; rebuild checks again under the lock.
        if (builtFor != FwipModels.generation()) rebuild();

        Visual[] arr = isBarbed ? barbed : normal;
        int i = type.index();
        // A type with an index past the arrays, or with no entry, is built on every call and never
        // cached.
        Visual v = i < arr.length ? arr[i] : null;

        // A type missing from the arrays is built on demand rather than indexing past them.
        return v != null ? v : build(type, isBarbed);
    }

    /**
     * Rebuild every dart visual against the current model generation.
     */
    private static synchronized void rebuild () {

        // Another thread may have rebuilt while this one waited for the lock.
        if (builtFor == FwipModels.generation()) return;

        List<DartType> all = DartTypes.all();
        // Arrays are sized by the type count, so each index() must lie below it.
        Visual[] n = new Visual[all.size()];
        Visual[] b = new Visual[all.size()];

        for (DartType t : all) {
            n[t.index()] = build(t, false);
            b[t.index()] = build(t, true);
        }

        normal = n;
        barbed = b;
        // Set last, after both arrays are in place.
        builtFor = FwipModels.generation();
    }

    private static Visual build (DartType type, boolean isBarbed) {

        FwipModel model = pickModel(type, isBarbed);

        // The geometric tip: center in x/y, front face in z.
        float tipX, tipY, tipZ, length;

        // Bounds x 6..10, y 6..10, z 2..14 give a tip of (8, 8, 2) and a length of 12 px.
        if (AUTO_TIP && model.elementCount() > 0) {
            tipX = (model.minPx()
                         .x()
                    + model.maxPx()
                           .x()) * 0.5F;
            tipY = (model.minPx()
                         .y()
                    + model.maxPx()
                           .y()) * 0.5F;
            tipZ = model.minPx()
                        .z();
            // The 1 px floor keeps a model that is flat in z from getting a zero length.
            length = Math.max(1F,
                              model.maxPx()
                                   .z() - model.minPx()
                                               .z());
        } else {
            tipX = TIP_PX.x();
            tipY = TIP_PX.y();
            tipZ = TIP_PX.z();
            length = LENGTH_PX;
        }

        String name = pickTexture(type, isBarbed);
        String glowName = pickGlow(type, isBarbed);

        // The stitched atlas sprite of the texture, or null when it is not in the atlas (or
        // the dev switch is on): then the texture is drawn on its own.
        DartAtlas.Sprite sprite = DartAtlas.sprite(spriteId(name));
        // No glow name, no atlas lookup.
        DartAtlas.Sprite glowSprite = glowName == null ? null : DartAtlas.sprite(spriteId(glowName));

        FwipModel drawn;
        RenderType solid, emissive;

        if (sprite != null) {
            // The model's UVs re-pointed into the atlas region; the texture's alpha decides
            // between the translucent and cutout paths.
            drawn = model.inSprite(sprite.sprite());
            solid = sprite.translucent() ? RenderTypes.entityTranslucentCull(DartAtlas.TEXTURE)
                                         : RenderTypes.entityCutoutCull(DartAtlas.TEXTURE);
            emissive = RenderTypes.entityTranslucentEmissive(DartAtlas.TEXTURE);
        } else {
            Identifier texture = tex(name);
            drawn = model;
            // Outside the atlas, translucency comes from the per-texture scan, cached until the
            // next reload.
            solid = hasPartialAlpha(texture) ? RenderTypes.entityTranslucentCull(texture)
                                             : RenderTypes.entityCutoutCull(texture);
            emissive = RenderTypes.entityTranslucentEmissive(texture);
        }

        // A glow layer only when there is glow art.
        FwipModel glowModel = null;
        RenderType glowOverlay = null;

        if (glowSprite != null) {
            // Built from the base model, not from drawn, because drawn may already point at the
            // main sprite.
            glowModel = model.inSprite(glowSprite.sprite());
            glowOverlay = RenderTypes.entityTranslucentEmissive(DartAtlas.TEXTURE);
        } else if (glowName != null) {
            // A glow outside the atlas draws with its own texture, even when the main texture is
            // atlas-backed.
            glowModel = model;
            glowOverlay = RenderTypes.entityTranslucentEmissive(tex(glowName));
        }

        // Only the layers that actually animate feed the per-frame marking.
        List<Identifier> animated = new ArrayList<>(2);

        // Standalone textures are never listed; only atlas sprites can be marked.
        if (sprite != null && sprite.animated()) animated.add(sprite.id());
        if (glowSprite != null && glowSprite.animated()) animated.add(glowSprite.id());

        return new Visual(drawn,
                          tex(name),
                          solid,
                          emissive,
                          glowModel,
                          glowOverlay,
                          tipX,
                          tipY,
                          tipZ,
                          length,
                          animated.toArray(Identifier[]::new));
    }

    /**
     * Whether a texture drawn outside the atlas carries partial transparency, cached until the
     * next reload. Atlas-backed textures are decided by the atlas scan in {@link DartAtlas}.
     */
    static boolean hasPartialAlpha (Identifier texture) {

        // Each texture is scanned once until invalidate clears the cache.
        return PARTIAL_ALPHA.computeIfAbsent(texture,
                                             t -> DartAtlas.hasPartialAlpha(Minecraft.getInstance()
                                                                                     .getResourceManager(),
                                                                            t))
                            .booleanValue();
    }

    /**
     * Resolve the shape: a resource model keyed by the type path ({@code dart/<path>}).
     * Barbed prefers {@code dart/<path>_barbed}, then {@code dart_barbed}, else falls back to
     * the base for the type; the final fallback is the built-in {@code dart} model (never null).
     */
    private static FwipModel pickModel (DartType type, boolean isBarbed) {

        if (isBarbed) {
            FwipModel m = FwipModels.get(Fwip.id("dart/" + type.path() + "_barbed"));

            // The shared barbed model comes before the type's own unbarbed model.
            if (m == null) m = FwipModels.get(Fwip.id("dart_barbed"));

            if (m != null) return m;
        }

        FwipModel m = FwipModels.get(Fwip.id("dart/" + type.path()));

        // getOrMissing is given the fallback length for when the built-in model is missing too.
        return m != null ? m : FwipModels.getOrMissing(Fwip.id("dart"), LENGTH_PX);
    }

    /** Resolve the dart texture name (texture id = {@code textures/entity/dart/<name>.png}). Barbed
        prefers {@code <path>_barbed.png}, else the plain {@code <path>.png}, else the plain
        type's art; never null. */
    private static String pickTexture (DartType type, boolean isBarbed) {

        if (isBarbed && FwipModels.textureExists(tex(type.path() + "_barbed"))) {
            return type.path() + "_barbed";
        }

        if (FwipModels.textureExists(tex(type.path()))) return type.path();

        // The plain art is returned without an existence check.
        return DartTypes.PLAIN.path();
    }

    /** Resolve the glow texture name, or null when there is none: barbed prefers
        {@code <path>_barbed_glow.png}, else {@code <path>_glow.png}. */
    private static @Nullable String pickGlow (DartType type, boolean isBarbed) {

        if (isBarbed && FwipModels.textureExists(tex(type.path() + "_barbed_glow"))) {
            return type.path() + "_barbed_glow";
        }

        return FwipModels.textureExists(tex(type.path() + "_glow")) ? type.path() + "_glow" : null;
    }

    private static Identifier tex (String name) {

        // For example, "foo_barbed" gives fwip:textures/entity/dart/foo_barbed.png.
        return Fwip.id("textures/entity/dart/" + name + ".png");
    }

    /** The sprite id a dart texture is stitched under in {@link DartAtlas#ATLAS}. */
    private static Identifier spriteId (String name) {

        // Unlike tex, the sprite id has no "textures/" folder and no ".png" suffix.
        return Fwip.id(DartAtlas.PREFIX + name);
    }

}
