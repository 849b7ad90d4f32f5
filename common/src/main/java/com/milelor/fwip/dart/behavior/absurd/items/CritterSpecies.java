package com.milelor.fwip.dart.behavior.absurd.items;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milelor.fwip.Fwip;

import java.io.Reader;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Pocket critter <b>species</b> — each one a JSON file naming the mobs it lives
 * in, the items it reacts to, and how. The whole species list is data-driven:
 * {@code data/<namespace>/pocket_critter/<name>.json}.
 *
 * <p>The species file <em>holds</em> the reaction, so adding a new pocket critter
 * is a data file dropping into the folder.</p>
 */
public final class CritterSpecies {
  private CritterSpecies() {}

  /** Folder each species lives in. */
  public static final String FOLDER = "pocket_critter";

  /** What a contained mob does when it takes an offered item. */
  public enum Action {
    /** Eat the item. */
    EAT("fwip:eat"),
    /** Explode on the item. */
    EXPLODE("fwip:explode");

    final String id;

    Action(String id) {
      this.id = id;
    }

    static @Nullable Action byId(String s) {
      for (Action a : values()) {
        // Accepts either the namespaced id, such as "fwip:eat", or the constant name in any case,
        // such as "explode". Returns null when neither matches, and the loader then skips that
        // reaction.
        if (a.id.equals(s) || a.name().equalsIgnoreCase(s)) {
          return a;
        }
      }
      return null;
    }
  }

  /**
   * One reaction inside a species: which items trigger it and what happens.
   *
   * @param items item ids that trigger this reaction
   * @param tags item tags that trigger this reaction
   * @param action the critter mob's {@link Action} on a match
   * @param count how many items the reaction takes, at least 1
   * @param delay optional delay in ticks, at least 1
   * @param power optional explosion power, never negative
   */
  public record Reaction(
      java.util.List<Identifier> items,
      java.util.List<net.minecraft.tags.TagKey<Item>> tags,
      Action action,
      int count,
      java.util.Optional<Integer> delay,
      java.util.Optional<Float> power) {
    /** Whether {@code stack} triggers this reaction. */
    public boolean matches(ItemStack stack) {
      // An empty stack never triggers a reaction, whatever the item and tag lists hold.
      if (stack.isEmpty()) {
        return false;
      }
      // The exact item id is checked first. Tags are only walked when the id is not listed.
      if (items.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()))) {
        return true;
      }
      for (net.minecraft.tags.TagKey<Item> tag : tags) {
        if (stack.is(tag)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * A species of pocket critter.
   *
   * @param id the species id, derived from the file path
   * @param types the mobs it can live in
   * @param typeTags entity type tags of the mobs it can live in
   * @param reactions what it does with the items it meets
   */
  public record Species(
      Identifier id,
      java.util.List<Identifier> types,
      java.util.List<net.minecraft.tags.TagKey<EntityType<?>>> typeTags,
      java.util.List<Reaction> reactions) {
    /** Whether this species lives in {@code type} — by id or by type tag. */
    public boolean matches(EntityType<?> type) {
      if (types.contains(BuiltInRegistries.ENTITY_TYPE.getKey(type))) {
        return true;
      }
      for (net.minecraft.tags.TagKey<EntityType<?>> tag : typeTags) {
        if (type.builtInRegistryHolder().is(tag)) {
          return true;
        }
      }
      return false;
    }

    /** The first reaction {@code stack} triggers, or null if it triggers none. */
    public @Nullable Reaction reactionTo(ItemStack stack) {
      // Reactions are tried in file order, so when an item matches more than one, the earliest
      // reaction wins.
      for (Reaction r : reactions) {
        if (r.matches(stack)) {
          return r;
        }
      }
      return null;
    }
  }

  private static java.util.List<Species> species = java.util.List.of();
  /**
   * The resource manager the current cache was read from. The cache is rebuilt
   * whenever this changes — i.e. on resource reload — and trusted otherwise.
   */
  private static @Nullable ResourceManager loadedFrom;

  /** Every species, read once per resource manager and cached. */
  public static synchronized java.util.List<Species> all(MinecraftServer server) {
    ResourceManager rm = server.getResourceManager();
    // This is an identity check, not equals. A reload brings a new manager instance, and that
    // alone triggers the rebuild. The method is synchronized so concurrent callers never load
    // twice or see a half-built cache.
    if (rm != loadedFrom) {
      species = load(rm);
      loadedFrom = rm;
    }
    return species;
  }

  /** The species that lives in {@code type}, or null if it is no critter at all. */
  public static @Nullable Species of(MinecraftServer server, EntityType<?> type) {
    // Species come back sorted by id. When two species claim the same mob, the lowest id wins.
    for (Species s : all(server)) {
      if (s.matches(type)) {
        return s;
      }
    }
    return null;
  }

  private static java.util.List<Species> load(ResourceManager resources) {
    // A TreeMap keeps the result sorted by id, so the order is the same on every load. A second
    // file with the same id overwrites the first.
    java.util.Map<Identifier, Species> byId = new java.util.TreeMap<>();
    java.util.Map<Identifier, Resource> found =
        resources.listResources(FOLDER, id -> id.getPath().endsWith(".json"));
    for (java.util.Map.Entry<Identifier, Resource> entry : found.entrySet()) {
      Identifier file = entry.getKey();
      // Strips the folder prefix and the extension. For example, "fwip:pocket_critter/frog.json"
      // gives "frog", and "pocket_critter/sub/x.json" gives "sub/x".
      String path = file.getPath().substring(FOLDER.length() + 1,
          file.getPath().length() - ".json".length());
      Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), path);
      try (Reader reader = entry.getValue().openAsReader()) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        java.util.List<Identifier> types = new java.util.ArrayList<>();
        java.util.List<net.minecraft.tags.TagKey<EntityType<?>>> typeTags =
            new java.util.ArrayList<>();
        JsonElement mobEl = root.get("mob");
        // "mob" may be one string or an array. If it is missing, the list is empty and the species
        // is dropped after loading.
        JsonArray mobs = mobEl == null ? new JsonArray()
            : (mobEl.isJsonArray() ? mobEl.getAsJsonArray() : single(mobEl));
        for (JsonElement mob : mobs) {
          String s = mob.getAsString();
          // A leading "#" marks an entity type tag. Anything else is parsed as a plain type id.
          if (s.startsWith("#")) {
            typeTags.add(net.minecraft.tags.TagKey.create(
                net.minecraft.core.registries.Registries.ENTITY_TYPE,
                Identifier.parse(s.substring(1))));
          } else {
            types.add(Identifier.parse(s));
          }
        }
        java.util.List<Reaction> reactions = new java.util.ArrayList<>();
        if (root.has("reactions")) {
          for (JsonElement rEl : root.getAsJsonArray("reactions")) {
            JsonObject rObj = rEl.getAsJsonObject();
            // A reaction without "action" defaults to eating.
            Action action = Action.byId(rObj.has("action")
                ? rObj.get("action").getAsString() : Action.EAT.id);
            // An unknown action drops only this reaction; the rest of the species still loads.
            if (action == null) {
              Fwip.LOGGER.warn("Fwip: pocket critter {} names an unknown action {}", id,
                  rObj.get("action"));
              continue;
            }
            java.util.List<Identifier> items = new java.util.ArrayList<>();
            java.util.List<net.minecraft.tags.TagKey<Item>> tags = new java.util.ArrayList<>();
            JsonArray itemEls = rObj.has("items")
                ? rObj.getAsJsonArray("items") : new JsonArray();
            for (JsonElement ie : itemEls) {
              String s = ie.getAsString();
              if (s.startsWith("#")) {
                tags.add(net.minecraft.tags.TagKey.create(
                    net.minecraft.core.registries.Registries.ITEM,
                    Identifier.parse(s.substring(1))));
              } else {
                items.add(Identifier.parse(s));
              }
            }
            // Values are clamped rather than rejected. A count of 0 or -3 becomes 1, a delay below
            // 1 becomes 1, and a negative power becomes 0.
            int count = rObj.has("count") ? Math.max(1, rObj.get("count").getAsInt()) : 1;
            java.util.Optional<Integer> delay = rObj.has("delay")
                ? java.util.Optional.of(Math.max(1, rObj.get("delay").getAsInt()))
                : java.util.Optional.empty();
            java.util.Optional<Float> power = rObj.has("power")
                ? java.util.Optional.of(Math.max(0.0F, rObj.get("power").getAsFloat()))
                : java.util.Optional.empty();
            reactions.add(new Reaction(
                java.util.List.copyOf(items), java.util.List.copyOf(tags), action, count, delay,
                power));
          }
        }
        byId.put(id, new Species(id, java.util.List.copyOf(types),
            java.util.List.copyOf(typeTags), java.util.List.copyOf(reactions)));
      } catch (Exception ex) {
        // Any parse or read error drops this whole file with a warning. The other files still
        // load.
        Fwip.LOGGER.warn("Fwip: could not read pocket critter {}: {}", file, ex.toString());
      }
    }
    // A species with no mobs could never match — drop it.
    java.util.List<Species> out = new java.util.ArrayList<>();
    for (Species s : byId.values()) {
      // A species with mobs but no reactions is kept.
      if (!s.types().isEmpty() || !s.typeTags().isEmpty()) {
        out.add(s);
      }
    }
    return java.util.List.copyOf(out);
  }

  private static JsonArray single(JsonElement el) {
    JsonArray a = new JsonArray();
    a.add(el);
    return a;
  }
}
