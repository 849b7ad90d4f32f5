/*
 * Loads the entity model JSON files from the resource packs on each client reload, resolves
 * elements through parent chains, bakes them into FwipModel instances and publishes them together
 * with the set of entity texture paths and the stitched dart sprites. A reload runs in stages:
 * prepare parses and bakes on the task executor, the result is joined with the pending dart atlas
 * stitch, the chain waits at the preparation barrier, and apply then swaps the shared snapshots on
 * the reload executor. Readers such as get, getOrMissing, textureExists and ids only read the
 * volatile fields, so each call sees either the old snapshot or the new one.
 */
package com.milelor.fwip.client.model;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.platform.FwipClientHooks;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.resources.model.cuboid.CuboidModel;
import net.minecraft.client.resources.model.cuboid.CuboidModelElement;
import net.minecraft.client.resources.model.cuboid.UnbakedCuboidGeometry;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

/**
 * Bakes the fwip entity models ({@code assets/<ns>/models/entity/*.json}) into {@link FwipModel}s in a
 * {@link PreparableReloadListener}.
 *
 * <p>A model without elements takes those of its nearest parent that has some.</p>
 */
public final class FwipModels {
    private FwipModels() {}

    public static final Identifier RELOAD_ID = Fwip.id("entity_models");

    /**
     * Replaced wholesale by apply with an immutable copy made in prepare, never mutated in place;
     * it stays empty until the first reload finishes.
     */
    private static volatile Map<Identifier, FwipModel> models = Map.of();
    private static volatile Set<Identifier> textures = Set.of();
    /**
     * Only apply increments this, so a caller holding an earlier value can tell that a reload has
     * happened since.
     */
    private static volatile int generation;
    /**
     * Copy-on-write lets onReload add a callback while apply is iterating; callbacks run in
     * registration order.
     */
    private static final List<Runnable> RELOAD_LISTENERS = new CopyOnWriteArrayList<>();
    /** Absent models warn once per reload. */
    private static final Set<Identifier> WARNED = ConcurrentHashMap.newKeySet();

    public static void init() {
        // Nothing loads until this listener is registered; before the first apply, get returns
        // null for every id.
        FwipClientHooks.INSTANCE.registerClientReloadListener(RELOAD_ID, new Listener());
    }

    public static void onReload(Runnable r) {
        RELOAD_LISTENERS.add(r);
    }

    /**
     * Null both for unknown ids and before the first reload has been applied.
     */
    public static @Nullable FwipModel get(Identifier id) {
        return models.get(id);
    }

    /**
     * Like {@link #get}, but an absent model draws a visible placeholder instead of nothing.
     */
    public static FwipModel getOrMissing(Identifier id, float placeholderLengthPx) {
        FwipModel m = models.get(id);
        if (m != null) return m;
        // WARNED.add returns false for an id already warned about, so each missing id is logged
        // once per reload.
        if (WARNED.add(id)) Fwip.LOGGER.warn("Fwip: entity model {} is missing (assets/{}/models/entity/{}.json); drawing a placeholder", id, id.getNamespace(), id.getPath());
        // Cached by id alone, so the length from the first call after a reload wins: a call with
        // 12 and then one with 20 both get the 12-pixel shaft.
        return PLACEHOLDERS.computeIfAbsent(id, k -> FwipModel.missing(k, placeholderLengthPx));
    }

    /**
     * Cleared on every apply, so the next reload's first request rebuilds each placeholder.
     */
    private static final Map<Identifier, FwipModel> PLACEHOLDERS = new ConcurrentHashMap<>();

    /** Whether a `textures/entity/...png` image is in the loaded packs. */
    public static boolean textureExists(Identifier fullPath) { return textures.contains(fullPath); }

    /** Bumped on every applied reload. */
    public static int generation() { return generation; }

    /**
     * The key set of the snapshot current at call time; a later reload does not change the
     * returned set.
     */
    public static Set<Identifier> ids() { return models.keySet(); }

    /** What a reload hands from preparation to {@link #apply}. */
    record Loaded(Map<Identifier, FwipModel> models, Set<Identifier> textures, DartAtlas.Stitched dartSprites) {}

    private static final class Listener implements PreparableReloadListener {
        @Override
        public CompletableFuture<Void> reload(SharedState currentReload, Executor taskExecutor, PreparableReloadListener.PreparationBarrier preparationBarrier, Executor reloadExecutor) {
            ResourceManager manager = currentReload.resourceManager();
            // The dart atlas stitch for this same reload, which runs alongside prepare; both must
            // finish before the Loaded value is assembled.
            CompletableFuture<SpriteLoader.Preparations> atlas = DartAtlas.pendingStitch(currentReload);
            // prepare fills dartSprites with NONE; the combine step replaces it with the collected
            // stitch, so apply only ever sees the real sprites.
            return CompletableFuture.supplyAsync(() -> prepare(manager), taskExecutor)
                .thenCombineAsync(atlas, (loaded, stitch) -> new Loaded(loaded.models(), loaded.textures(), DartAtlas.collect(stitch, manager)), taskExecutor)
                .thenCompose(preparationBarrier::wait)
                .thenAcceptAsync(FwipModels::apply, reloadExecutor);
        }

        @Override
        public String getName() { return "Fwip entity models"; }
    }

    private static Loaded prepare(ResourceManager manager) {
        // Collect every parseable model first so parents resolve regardless of order.
        Map<Identifier, CuboidModel> parsed = new HashMap<>();
        for (Map.Entry<Identifier, Resource> e : manager.listResources("models/entity", id -> id.getPath().endsWith(".json")).entrySet()) {
            Identifier file = e.getKey();
            String p = file.getPath();
            // Strips the folder prefix and extension: "models/entity/dart/basic.json" in namespace
            // fwip becomes fwip:dart/basic.
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), p.substring("models/entity/".length(), p.length() - ".json".length()));
            try (Reader reader = e.getValue().openAsReader()) {
                parsed.put(id, CuboidModel.fromStream(reader));
            } catch (Exception ex) {
                // A file that fails to parse is skipped; at runtime it draws as a placeholder, and
                // any child that names it as parent finds no elements through it.
                Fwip.LOGGER.error("Fwip: could not read entity model {} from {}: {}", file, e.getValue().sourcePackId(), ex.toString());
            }
        }
        Map<Identifier, FwipModel> baked = new HashMap<>();
        for (Map.Entry<Identifier, CuboidModel> e : parsed.entrySet()) {
            // Each model bakes on its own, so one failure logs and leaves the others in the map.
            try {
                baked.put(e.getKey(), FwipModel.bake(e.getKey(), elements(e.getKey(), parsed)));
            } catch (Exception ex) {
                Fwip.LOGGER.error("Fwip: could not bake entity model {}: {}", e.getKey(), ex.toString());
            }
        }
        Set<Identifier> tex = new HashSet<>();
        // Keys are full paths such as textures/entity/x.png, the same form textureExists expects.
        manager.listResources("textures/entity", id -> id.getPath().endsWith(".png")).keySet().forEach(tex::add);
        Fwip.LOGGER.debug("Fwip: baked {} entity models", baked.size());
        return new Loaded(Map.copyOf(baked), Set.copyOf(tex), DartAtlas.Stitched.NONE);
    }

    private static void apply(Loaded loaded) {
        models = loaded.models();
        textures = loaded.textures();
        // Publish the dart sprites together with the models.
        DartAtlas.publish(loaded.dartSprites());
        generation++;
        // Cleared so a model still absent after this reload warns again.
        WARNED.clear();
        PLACEHOLDERS.clear();
        // Runs after every field is published, so callbacks see the new models, textures and
        // sprites.
        for (Runnable r : RELOAD_LISTENERS) r.run();
    }

    /**
     * The model's own elements, or those of its nearest ancestor that has any; empty if none does.
     */
    private static List<CuboidModelElement> elements(Identifier id, Map<Identifier, CuboidModel> all) {
        Set<Identifier> seen = new HashSet<>();
        // seen stops cycles: with A naming B as parent and B naming A, the loop ends after
        // visiting both and returns empty.
        for (Identifier cur = id; cur != null && seen.add(cur); ) {
            CuboidModel m = all.get(cur);
            if (m == null) break;
            // A model whose geometry is of another kind, or has no elements, falls through to its
            // parent.
            if (m.geometry() instanceof UnbakedCuboidGeometry g && !g.elements().isEmpty()) {
                return g.elements();
            }
            Identifier parent = m.parent();
            if (parent == null) break;
            // "entity/..." resolves against assets/<ns>/models/entity; other parents are not present here
            // and the chain simply ends.
            String p = parent.getPath();
            // fwip:entity/dart_base maps to the key fwip:dart_base; minecraft:block/cube stays
            // block/cube, which is not in the map, so the next pass breaks at the null lookup.
            cur = Identifier.fromNamespaceAndPath(parent.getNamespace(), p.startsWith("entity/") ? p.substring("entity/".length()) : p);
        }
        // With no elements, bake produces a model with no cubes and an all-zero bounding box.
        return new ArrayList<>();
    }
}
