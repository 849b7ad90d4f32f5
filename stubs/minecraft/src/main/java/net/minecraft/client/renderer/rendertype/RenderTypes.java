// Stand-in for Minecraft's RenderTypes: only what this mod calls.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/** The render types, one instance per name and texture. */
public final class RenderTypes {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    private static final RenderType SOLID_MOVING_BLOCK = create("solid_moving_block", null, false);
    private static final RenderType CUTOUT_MOVING_BLOCK = create("cutout_moving_block", null, false);
    private static final RenderType TRANSLUCENT_MOVING_BLOCK = create("translucent_moving_block", null, true);
    private static final RenderType LINES = create("lines", null, false);
    private static final RenderType LINES_TRANSLUCENT = create("lines_translucent", null, true);
    private static final RenderType LIGHTNING = create("lightning", null, true);
    private static final RenderType DRAGON_RAYS = create("dragon_rays", null, true);
    private static final RenderType LEASH = create("leash", null, false);

    private RenderTypes() {
    }

    /**
     * A render type in this stub holds only a name, an optional texture and a translucency flag,
     * while the game's render types also carry a pipeline and draw state; here one instance is
     * cached per name and texture, with a null texture keyed as "null".
     */
    private static RenderType create(String name, @Nullable Identifier texture, boolean translucent) {
        return CACHE.computeIfAbsent(name + "|" + texture, k -> new RenderType(name, texture, translucent));
    }

    public static RenderType entityCutout(Identifier texture) {
        return create("entity_cutout", texture, false);
    }

    public static RenderType entityCutoutCull(Identifier texture) {
        return create("entity_cutout_cull", texture, false);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return entityTranslucent(texture, true);
    }

    public static RenderType entityTranslucent(Identifier texture, boolean affectsOutline) {
        return create(affectsOutline ? "entity_translucent" : "entity_translucent_no_outline", texture, true);
    }

    public static RenderType entityTranslucentCull(Identifier texture) {
        return create("entity_translucent_cull", texture, true);
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return create("entity_translucent_emissive", texture, true);
    }

    public static RenderType eyes(Identifier texture) {
        return create("eyes", texture, true);
    }

    public static RenderType energySwirl(Identifier texture, float u, float v) {
        return create("energy_swirl_" + u + "_" + v, texture, true);
    }

    public static RenderType text(Identifier texture) {
        return create("text", texture, true);
    }

    public static RenderType solidMovingBlock() {
        return SOLID_MOVING_BLOCK;
    }

    public static RenderType cutoutMovingBlock() {
        return CUTOUT_MOVING_BLOCK;
    }

    public static RenderType translucentMovingBlock() {
        return TRANSLUCENT_MOVING_BLOCK;
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType linesTranslucent() {
        return LINES_TRANSLUCENT;
    }

    public static RenderType lightning() {
        return LIGHTNING;
    }

    public static RenderType dragonRays() {
        return DRAGON_RAYS;
    }

    public static RenderType leash() {
        return LEASH;
    }
}
