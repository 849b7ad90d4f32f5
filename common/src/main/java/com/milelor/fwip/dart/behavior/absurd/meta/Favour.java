package com.milelor.fwip.dart.behavior.absurd.meta;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milelor.fwip.Fwip;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

import org.jspecify.annotations.Nullable;

/**
 * The favours an unfinished-business soul can owe.
 *
 * <p>Which favour a mob owes is authored data, not code: JSON entries under
 * {@code unfinished_business/} in the loaded packs. Resolution is by mob tag or entity
 * type, highest priority wins, ties going to the first entry in id order; with no
 * matching entry the favour is {@link #JUMPS}.
 */
public enum Favour {
    /**
     * Order matters to byOrdinal, and each name lowercased is the favour's id in JSON, so renaming
     * or reordering changes authored data.
     */
    ARCHERY,
    REVENGE,
    CAKE,
    EXPLOSION,
    FEATHERS,
    JUMPS;

    /** The favour entries live at <code>unfinished_business/&lt;name&gt;.json</code> in any pack. */
    public static final String FOLDER = "unfinished_business";

    public String path() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Identifier id() {
        return Fwip.id(path());
    }

    public static @Nullable Favour byId(Identifier id) {
        for (Favour f : values()) if (f.id().equals(id)) return f;
        return null;
    }

    /** Wraps any index, negative ones included, onto a favour. */
    public static Favour byOrdinal(int i) {
        // With six favours, -1 gives JUMPS and 7 gives REVENGE.
        return values()[Math.floorMod(i, values().length)];
    }

    /**
     * One favour entry: the mobs (entity ids or {@code #tags}) that owe a favour, with
     * a priority. The id is taken from the file's path.
     */
    public record Entry(Identifier id, Favour favour, List<String> mobs, int priority) {
        boolean matches(EntityType<?> type) {
            for (String k : mobs) {
                if (k.startsWith("#")) {
                    // Tags are checked on the built-in holder; a malformed id in mobs matches nothing
                    // here at lookup time, not when the file loads.
                    Identifier tag = Identifier.tryParse(k.substring(1));
                    if (tag != null && type.builtInRegistryHolder().is(
                            TagKey.create(Registries.ENTITY_TYPE, tag))) {
                        return true;
                    }
                } else if (BuiltInRegistries.ENTITY_TYPE.getKey(type).equals(Identifier.tryParse(k))) {
                    return true;
                }
            }
            return false;
        }
    }

    // The resource manager is rebuilt on reload, so a reference compare against it
    // is what invalidates the cached entries.
    private static @Nullable ResourceManager loadedFrom;
    /**
     * Immutable and shared by every caller until the next reload.
     */
    private static List<Entry> entries = List.of();

    /** Every favour entry in the currently loaded packs, parsed once per reload. */
    public static synchronized List<Entry> all(MinecraftServer server) {
        ResourceManager rm = server.getResourceManager();
        // A new resource manager after reload forces a reparse; otherwise the cached list is
        // returned.
        if (rm != loadedFrom) {
            entries = load(rm);
            loadedFrom = rm;
        }
        return entries;
    }

    /** The favour a mob owes: the highest-priority matching entry, {@link #JUMPS} by default. */
    public static Favour of(MinecraftServer server, EntityType<?> type) {
        Entry best = null;
        for (Entry e : all(server)) {
            // Strict > keeps the earlier entry on a tie, and entries come in id order, so the
            // lowest id wins ties.
            if (e.matches(type) && (best == null || e.priority() > best.priority())) best = e;
        }
        return best == null ? JUMPS : best.favour();
    }

    private static List<Entry> load(ResourceManager rm) {
        // A TreeMap so the returned list is in id order, which the tie-break in of relies on.
        Map<Identifier, Entry> byId = new TreeMap<>();
        final String suffix = ".json";
        for (Map.Entry<Identifier, Resource> entry : rm.listResources(FOLDER, r -> r.getPath().endsWith(suffix)).entrySet()) {
            Identifier file = entry.getKey();
            // Strips the folder and extension: "unfinished_business/foo/bar.json" becomes
            // "foo/bar" in the file's namespace.
            String path = file.getPath().substring(FOLDER.length() + 1, file.getPath().length() - suffix.length());
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), path);
            try (Reader r = entry.getValue().openAsReader()) {
                JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                // A bare name like "archery" parses into the minecraft namespace and matches no
                // favour; a missing "favour" field throws and is caught below.
                Favour fav = byId(Identifier.parse(o.get("favour").getAsString()));
                if (fav == null) {
                    Fwip.LOGGER.warn("Fwip: unfinished business entry {} names an unknown favour {}", id, o.get("favour"));
                    continue;
                }
                List<String> mobs = new ArrayList<>();
                JsonArray a = o.getAsJsonArray("mobs");
                // With no mobs array the entry matches nothing.
                if (a != null) for (JsonElement e : a) mobs.add(e.getAsString());
                // Priority defaults to 0.
                byId.put(id, new Entry(id, fav, List.copyOf(mobs), o.has("priority") ? o.get("priority").getAsInt() : 0));
            } catch (Exception ex) {
                // A bad file is logged and skipped; the other entries still load.
                Fwip.LOGGER.warn("Fwip: could not read unfinished business entry {}: {}", file, ex.toString());
            }
        }
        return List.copyOf(byId.values());
    }
}
