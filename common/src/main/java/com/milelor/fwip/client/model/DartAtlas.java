package com.milelor.fwip.client.model;

import com.mojang.blaze3d.platform.NativeImage;
import com.milelor.fwip.Fwip;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

/**
 * The dart textures stitched into the item atlas during client resource reloads.
 *
 * <p>Textures under {@code textures/entity/dart/} are looked up in the atlas under ids like
 * {@code fwip:entity/dart/<name>}. When a texture is not in the atlas, darts draw it as its own
 * texture instead.
 */
public final class DartAtlas {

    private DartAtlas() {}

    /** The atlas the dart textures are stitched into. */
    public static final Identifier ATLAS = AtlasIds.ITEMS;

    /** The texture location of {@link #ATLAS}. */
    public static final Identifier TEXTURE = TextureAtlas.LOCATION_ITEMS;

    /** Path prefix of every dart sprite id; sprite paths are relative to {@code textures/}. */
    public static final String PREFIX = "entity/dart/";

    /**
     * What a dart model receives to draw one texture: its region in {@link #ATLAS}, plus
     * whether the art carries partial alpha.
     */
    public record Sprite(Identifier id, TextureAtlasSprite sprite, boolean translucent) {

        /** Whether the sprite has more than one animation frame. */
        public boolean animated() {

            return sprite.contents().isAnimated();
        }
    }

    /**
     * Looks the sprite up in the atlas in each frame it is drawn, so the atlas keeps treating
     * it as shown.
     */
    static void markShown(Identifier spriteId) {

        if (DEV_NO_MARK) return;

        // The returned sprite is discarded on purpose: the lookup itself is what marks it shown.
        Minecraft.getInstance()
                 .getAtlasManager()
                 .getAtlasOrThrow(ATLAS)
                 .getSprite(spriteId);
    }

    /** Dev switch: {@code FWIP_DEV_DART_ANIM_MARK=off} turns {@link #markShown} off. */
    private static final boolean DEV_NO_MARK =
            "off".equals(System.getenv("FWIP_DEV_DART_ANIM_MARK"));

    /**
     * One reload's collection: the dart sprites stitched this reload (empty when no stitch was
     * available), how many dart texture files the resources provide, and how many of the
     * sprites draw translucent.
     */
    record Stitched(Map<Identifier, Sprite> sprites, int files, int translucent) {

        /**
         * Until the first publish, every lookup misses and the report reads "0 of 0" as FAIL.
         */
        static final Stitched NONE = new Stitched(Map.of(), 0, 0);
    }

    /**
     * Each reload replaces the whole snapshot in one write, so readers never mix the sprites of
     * one reload with the counts of another.
     */
    private static volatile Stitched current = Stitched.NONE;

    /** Dev switch: {@code FWIP_DEV_DART_ATLAS=off} ignores every stitched sprite, so darts draw
        each texture on its own. */
    private static volatile boolean devLegacy =
            "off".equals(System.getenv("FWIP_DEV_DART_ATLAS"));

    /**
     * The atlas region for one dart texture, or null (one-by-one texture draws) when the
     * stitch did not include it, or the dev switch is on.
     */
    public static @Nullable Sprite sprite (Identifier spriteId) {

        // The switch is read on each call, so setDevLegacy takes effect without a reload.
        return devLegacy ? null : current.sprites()
                                         .get(spriteId);
    }

    /**
     * Turns the dev switch on or off at runtime and has the dart models rebuilt, so the change
     * shows at once.
     */
    public static void setDevLegacy (boolean legacy) {

        devLegacy = legacy;

        // The built visuals hold sprite choices, so they must be rebuilt for the switch to show.
        DartModels.invalidate();
    }

    /**
     * The texture file a stitched sprite reads from: {@code textures/<same path>.png}.
     */
    public static Identifier textureFile (Identifier spriteId) {

        // For example, fwip:entity/dart/foo becomes fwip:textures/entity/dart/foo.png.
        return spriteId.withPath(p -> "textures/" + p + ".png");
    }

    /**
     * A pass/fail report: how many of the dart texture files are in the atlas, and whether the
     * dev switch keeps them from being used.
     */
    public static String report () {

        // Read once, so every figure in the report comes from the same reload.
        Stitched s = current;
        // Zero files is a FAIL. Only counts are compared, not which textures match.
        boolean ok = s.files > 0 && s.sprites.size() == s.files;

        return String.format(Locale.ROOT,
                             "%s: %d of %d dart textures stitched into the %s atlas"
                             + " (%d drawn translucent)%s",
                             ok ? "PASS" : "FAIL",
                             s.sprites.size(),
                             s.files,
                             ATLAS,
                             s.translucent,
                             devLegacy ? "; not used: FWIP_DEV_DART_ATLAS=off draws one"
                                         + " texture at a time" : "");
    }

    /**
     * The pending stitch of {@link #ATLAS} in this resource reload. When the reload has none,
     * a warning is logged and a future completed with null is returned, so darts draw their
     * textures one by one.
     */
    static CompletableFuture<SpriteLoader.Preparations> pendingStitch (
            PreparableReloadListener.SharedState reload) {

        try {
            return reload.get(AtlasManager.PENDING_STITCH)
                         .get(ATLAS);
        } catch (RuntimeException e) {
            // Any runtime failure of the lookup, such as a reload without this stitch, lands here.
            Fwip.LOGGER.warn("Fwip: no {} atlas stitch in this resource reload ({}); darts"
                             + " draw their textures one by one", ATLAS, e.toString());
            // Completing with null lets the reload chain go on; collect treats null as no stitch.
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Count this reload's dart texture files, collect the stitched dart sprites and find
     * their translucency.
     */
    static Stitched collect (SpriteLoader.@Nullable Preparations stitch, ResourceManager manager) {

        // The trailing slash is cut from the prefix to list the folder "textures/entity/dart".
        // Glow and barbed PNGs count as files too.
        int files = manager.listResources("textures/"
                                                  + PREFIX.substring(0, PREFIX.length() - 1),
                                          f -> f.getPath()
                                                 .endsWith(".png"))
                           .size();

        // With no stitch, the file count is still kept so the report shows "0 of N".
        if (stitch == null) return new Stitched(Map.of(), files, 0);

        Map<Identifier, Sprite> sprites = new HashMap<>();
        int translucent = 0;
        for (Map.Entry<Identifier, TextureAtlasSprite> e : stitch.regions()
                                                                  .entrySet()) {
            Identifier id = e.getKey();

            // The item atlas holds other sprites as well; only ids under the dart prefix are kept.
            if (!id.getPath()
                   .startsWith(PREFIX)) continue;

            TextureAtlasSprite s = e.getValue();
            // The PNG is read only when the atlas already reports translucent pixels, and both
            // checks must agree.
            boolean t = s.transparency()
                         .hasTranslucent() && hasPartialAlpha(manager, textureFile(id));

            if (t) translucent++;

            sprites.put(id, new Sprite(id, s, t));
        }

        // Published as an immutable copy.
        return new Stitched(Map.copyOf(sprites), files, translucent);
    }

    /**
     * Publish what a reload collected and log a summary of it.
     */
    static void publish (Stitched stitched) {

        current = stitched;

        if (stitched.sprites.isEmpty()) {
            Fwip.LOGGER.warn("Fwip: none of the {} dart textures is in the {} atlas; every dart"
                             + " texture is drawn on its own (slower)", stitched.files, ATLAS);
        } else {
            Fwip.LOGGER.info("Fwip: {} of {} dart textures stitched into the {} atlas ({} drawn"
                             + " translucent){}", stitched.sprites.size(), stitched.files, ATLAS,
                             stitched.translucent, devLegacy ? "; FWIP_DEV_DART_ATLAS=off: drawn"
                             + " one texture at a time" : "");
        }
    }

    /**
     * Whether a PNG carries partial (semi-transparent) pixels: the translucent render path is
     * decided on this, and a texture that cannot be read is treated as translucent. Used by
     * both the atlas scan above and the per-texture fallback in {@link DartModels}.
     */
    static boolean hasPartialAlpha (ResourceManager manager, Identifier texture) {

        // Try-with-resources closes the image and the stream, including on the early return.
        try (InputStream in = manager.open(texture); NativeImage img = NativeImage.read(in)) {

            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    // The top byte is alpha; the unsigned shift keeps it in 0..255.
                    int a = img.getPixel(x, y) >>> 24;

                    // Alpha 20 counts as cutout, alpha 128 as partial, and 255 as opaque.
                    if (a > 25 && a < 255) return true; // a real fade, not cutout dither
                }
            }

            // Only fully opaque pixels, or alphas of 25 and below, were found, so the cutout path
            // is used.
            return false;
        } catch (Exception e) {
            return true; // unreadable: the safer pick is the translucent path
        }
    }

}
