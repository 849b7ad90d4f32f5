package com.milelor.fwip.dart.behavior.absurd.souls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milelor.fwip.Fwip;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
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
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * The datapack's list of stealable actions. Each file in {@code data/<namespace>/stolen_action}
 * names one {@link StolenActionKind} and the entity types it applies to:
 *
 * <pre>{@code
 * // data/<ns>/stolen_action/<anything>.json
 * { "action": "<namespace>:<kind>",
 *   "mobs":   [ "minecraft:creeper", "minecraft:spider", "#<namespace>:<tag>" ] }
 * }</pre>
 *
 * A {@code #} entry is an entity-type tag.
 */
public final class StolenActions {

    /** The datapack sub-folder scanned for stolen-action maps. */
    public static final String FOLDER = "stolen_action";

    private StolenActions() {
    }

    /** One map: which action to steal, from which mobs. */
    public record Entry(Identifier id, StolenActionKind kind, List<Identifier> types, List<TagKey<EntityType<?>>> tags) {
        /** {@code true} if {@code type} is named here or is in one of the listed tags. */
        public boolean matches(EntityType<?> type) {
            Identifier key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (types.contains(key)) return true;
            for (TagKey<EntityType<?>> t : tags) if (type.builtInRegistryHolder().is(t)) return true;
            return false;
        }
    }

    private static List<Entry> entries = List.of();
    private static @Nullable ResourceManager loadedFrom;

    /** Every map in the current resource set, re-scanned when the resource manager changes. */
    public static synchronized List<Entry> all(MinecraftServer server) {
        ResourceManager rm = server.getResourceManager();
        // Compared by identity, so a reload that swaps in a new manager triggers a re-scan. The
        // method is synchronized so that only one caller scans at a time.
        if (rm != loadedFrom) {
            entries = load(rm);
            loadedFrom = rm;
        }
        return entries;
    }

    /** Every stealable action {@code mob} has, without duplicates. */
    public static List<StolenActionKind> of(MinecraftServer server, LivingEntity mob) {
        List<StolenActionKind> out = new ArrayList<>();
        for (Entry e : all(server)) {
            // Several entries may name the same kind; only the first occurrence is kept, in entry
            // order.
            if (e.matches(mob.getType()) && !out.contains(e.kind())) out.add(e.kind());
        }
        return out;
    }

    private static List<Entry> load(ResourceManager rm) {
        // Sorting by id keeps the returned order stable whatever order the resource manager lists
        // files in.
        Map<Identifier, Entry> byId = new TreeMap<>();
        Map<Identifier, Resource> found = rm.listResources(FOLDER, id -> id.getPath().endsWith(".json"));
        for (Map.Entry<Identifier, Resource> f : found.entrySet()) {
            Identifier file = f.getKey();
            // Strips the folder prefix, its slash and the ".json" suffix, so
            // "ns:stolen_action/creepers/boom.json" becomes the id "ns:creepers/boom".
            String path = file.getPath().substring(FOLDER.length() + 1, file.getPath().length() - ".json".length());
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), path);
            try (Reader r = f.getValue().openAsReader()) {
                JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                StolenActionKind kind = StolenActionKind.byId(Identifier.parse(o.get("action").getAsString()));
                if (kind == null) {
                    Fwip.LOGGER.warn("Fwip: stolen action {} names an unknown action {}", id, o.get("action"));
                    continue;
                }
                List<Identifier> types = new ArrayList<>();
                List<TagKey<EntityType<?>>> tags = new ArrayList<>();
                // Without "mobs" the entry is kept but matches no entity type.
                JsonArray mobs = o.has("mobs") ? o.getAsJsonArray("mobs") : new JsonArray();
                for (JsonElement m : mobs) {
                    String s = m.getAsString();
                    // The leading "#" is cut off before parsing, so "#ns:tag" becomes the tag key
                    // "ns:tag".
                    if (s.startsWith("#")) tags.add(TagKey.create(Registries.ENTITY_TYPE, Identifier.parse(s.substring(1))));
                    else types.add(Identifier.parse(s));
                }
                byId.put(id, new Entry(id, kind, List.copyOf(types), List.copyOf(tags)));
            } catch (Exception ex) {
                Fwip.LOGGER.warn("Fwip: could not read stolen action {}: {}", file, ex.toString());
            }
        }
        return List.copyOf(byId.values());
    }
}
