// Stand-in launcher, shared by the three loaders: loads the data packs' files into the server, as a world start does.
package standin.launch;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestTicker;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.network.chat.Component;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.item.trading.VillagerTrade;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Reads {@code data/<namespace>/...} into the server: damage types, biomes, enchantments, trades (registries), advancements,
 * recipes into a recipe manager, loot tables into the reloadable registries, and tags ({@code tags/<registry>/...}) onto every
 * registry the server has, and the test environments the test instances name ({@code test_environment}, {@code test_instance}).
 * A file that does not decode is reported and skipped, as a data pack load does.
 */
public final class ServerData {
    private final MinecraftServer server;
    private final ResourceManager data;
    private final List<String> problems = new ArrayList<>();

    public ServerData(MinecraftServer server, ResourceManager data) {
        this.server = server;
        this.data = data;
    }

    /** What did not load, one line per file. */
    public List<String> problems() {
        return problems;
    }

    public void load() {
        loadDamageTypes();
        loadBiomes();
        loadRecipes();
        loadLootTables();
        loadRegistry(Registries.VILLAGER_TRADE, "villager_trade", VillagerTrade.CODEC);
        loadRegistry(Registries.TRADE_SET, "trade_set", TradeSet.CODEC);
        loadAdvancements();
        loadTestEnvironments();
        // Enchantments name item tags, and enchantment tags name enchantments: items' tags first.
        loadTags(Registries.ENCHANTMENT, false);
        loadEnchantments();
        loadTags(Registries.ENCHANTMENT, true);
    }

    /** The newest copy of every file in {@code directory} with a .json name, by id without the extension. */
    private Map<Identifier, JsonElement> json(String directory) {
        Map<Identifier, JsonElement> out = new LinkedHashMap<>();
        data.listResources(directory, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath().substring(directory.length() + 1, file.getPath().length() - ".json".length());
            try (Reader reader = resource.openAsReader()) {
                out.put(Identifier.fromNamespaceAndPath(file.getNamespace(), path), JsonParser.parseReader(reader));
            } catch (IOException | RuntimeException e) {
                problems.add(file + ": " + e.getMessage());
            }
        });
        return out;
    }

    private void loadDamageTypes() {
        Registry<DamageType> registry = server.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE);
        json("damage_type").forEach((id, element) -> decode("damage type " + id, () -> {
            JsonObject object = element.getAsJsonObject();
            // Minecraft's damage type decoding requires exhaustion and scaling, and also reads
            // effects and the death message type; here a missing exhaustion gives 0, and only
            // message_id and exhaustion are read.
            float exhaustion = object.has("exhaustion") ? object.get("exhaustion").getAsFloat() : 0.0F;
            Registry.register(registry, ResourceKey.create(Registries.DAMAGE_TYPE, id),
                    new DamageType(object.get("message_id").getAsString(), exhaustion));
        }));
    }

    /** Biomes from {@code data/<ns>/worldgen/biome}: whether it rains there, its temperature, its water colour. */
    private void loadBiomes() {
        Registry<Biome> registry = server.registryAccess().lookupOrThrow(Registries.BIOME);
        json("worldgen/biome").forEach((id, element) -> decode("biome " + id, () -> {
            JsonObject object = element.getAsJsonObject();
            // Minecraft's biome decoding also reads the other effect colours, downfall, spawns and
            // generation features; here only these three values are read, and the rest of the file
            // is ignored.
            Registry.register(registry, ResourceKey.create(Registries.BIOME, id), new Biome(
                    object.get("has_precipitation").getAsBoolean(), object.get("temperature").getAsFloat(),
                    object.getAsJsonObject("effects").get("water_color").getAsInt(), new EnvironmentAttributeMap()));
        }));
    }

    private void loadRecipes() {
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        List<RecipeHolder<?>> loaded = new ArrayList<>();
        json("recipe").forEach((id, element) -> decode("recipe " + id, () -> Recipe.CODEC.parse(ops, element)
                .resultOrPartial(error -> problems.add("recipe " + id + ": " + error))
                .ifPresent(recipe -> loaded.add(
                        new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), recipe)))));
        RecipeManager recipes = new RecipeManager();
        recipes.replaceRecipes(loaded);
        server.setRecipeManager(recipes);
    }

    private void loadLootTables() {
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        Map<ResourceKey<LootTable>, LootTable> tables = new LinkedHashMap<>();
        json("loot_table").forEach((id, element) -> decode("loot table " + id, () -> LootTable.DIRECT_CODEC
                .parse(ops, element)
                .resultOrPartial(error -> problems.add("loot table " + id + ": " + error))
                .ifPresent(table -> tables.put(ResourceKey.create(Registries.LOOT_TABLE, id), table))));
        ReloadableServerRegistries.reload(server.reloadableRegistries(), server.registryAccess(), tables);
    }

    /** Advancements from {@code data/<ns>/advancement}, into the server's advancement manager. */
    private void loadAdvancements() {
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        json("advancement").forEach((id, element) -> decode("advancement " + id, () -> Advancement.CODEC
                .parse(ops, element)
                .resultOrPartial(error -> problems.add("advancement " + id + ": " + error))
                .ifPresent(advancement -> server.getAdvancements().add(new AdvancementHolder(id, advancement)))));
    }

    /**
     * Weather test environments ({@code data/<ns>/test_environment}, type minecraft:weather) and the test instances
     * ({@code data/<ns>/test_instance}) that give a test function one: /test sets that weather for the test's run.
     */
    private void loadTestEnvironments() {
        Map<Identifier, String> environments = new LinkedHashMap<>();
        json("test_environment").forEach((id, element) -> decode("test environment " + id, () -> {
            JsonObject object = element.getAsJsonObject();
            String type = object.get("type").getAsString();
            // Minecraft also has other test environment types, such as all_of, function,
            // game_rules and time_of_day; here any type but weather is reported as a problem, and
            // that file is skipped.
            if (!Identifier.parse(type).equals(Identifier.withDefaultNamespace("weather"))) {
                throw new IllegalStateException("unknown test environment type " + type);
            }
            environments.put(id, object.get("weather").getAsString());
        }));
        Map<Identifier, String> weathers = new LinkedHashMap<>();
        json("test_instance").forEach((id, element) -> decode("test instance " + id, () -> {
            JsonObject object = element.getAsJsonObject();
            Identifier environment = Identifier.parse(object.get("environment").getAsString());
            String weather = environments.get(environment);
            if (weather == null) {
                throw new IllegalStateException("unknown test environment " + environment);
            }
            weathers.put(Identifier.parse(object.get("function").getAsString()), weather);
        }));
        GameTestTicker.SINGLETON.setWeathers(weathers);
    }

    /** The entries of a registry the data fills, from {@code data/<ns>/<directory>}, each read with the codec. */
    private <T> void loadRegistry(ResourceKey<? extends Registry<T>> key, String directory, Codec<T> codec) {
        Registry<T> registry = server.registryAccess().lookupOrThrow(key);
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        json(directory).forEach((id, element) -> decode(directory + " " + id, () -> codec.parse(ops, element)
                .resultOrPartial(error -> problems.add(directory + " " + id + ": " + error))
                .ifPresent(value -> Registry.register(registry, ResourceKey.create(key, id), value))));
    }

    /** Runs one file's decoding; a failure is a problem of that file, and the load goes on. */
    private void decode(String what, Runnable decoding) {
        try {
            decoding.run();
        } catch (RuntimeException e) {
            problems.add(what + ": " + e);
        }
    }

    /** Enchantments from {@code data/<ns>/enchantment}: description, supported items (an item or #tag), weight, level. */
    private void loadEnchantments() {
        Registry<Enchantment> registry = server.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        Registry<Item> items = server.registryAccess().lookupOrThrow(Registries.ITEM);
        json("enchantment").forEach((id, element) -> decode("enchantment " + id, () -> {
            JsonObject object = element.getAsJsonObject();
            JsonElement text = object.get("description");
            // Minecraft decodes the description as a full text component; here only an object's
            // translate key or a plain string is read, and any other shape becomes the id as
            // literal text.
            Component description = text.isJsonObject() && text.getAsJsonObject().has("translate")
                    ? Component.translatable(text.getAsJsonObject().get("translate").getAsString())
                    : Component.literal(text.isJsonPrimitive() ? text.getAsString() : id.toString());
            // Minecraft also accepts a list of ids for supported_items and exclusive_set; here
            // each must be one string, so a list fails getAsString and the enchantment is skipped.
            HolderSet<Item> supported = holderSet(items, object.get("supported_items").getAsString());
            HolderSet<Enchantment> exclusive = object.has("exclusive_set")
                    ? holderSet(registry, object.get("exclusive_set").getAsString()) : HolderSet.direct();
            Enchantment.EnchantmentDefinition definition = new Enchantment.EnchantmentDefinition(supported,
                    object.get("weight").getAsInt(), object.get("max_level").getAsInt());
            Registry.register(registry, ResourceKey.create(Registries.ENCHANTMENT, id),
                    new Enchantment(description, definition, exclusive));
        }));
    }

    /** "#namespace:tag" (a bound tag) or "namespace:id" (one entry). */
    private static <T> HolderSet<T> holderSet(Registry<T> registry, String value) {
        if (value.startsWith("#")) {
            TagKey<T> tag = TagKey.create(registry.key(), Identifier.parse(value.substring(1)));
            return registry.get(tag).orElseThrow(() -> new IllegalStateException("unknown tag " + value));
        }
        return HolderSet.direct(registry.get(Identifier.parse(value))
                .orElseThrow(() -> new IllegalStateException("unknown " + value)));
    }

    /**
     * Tags of the registries ({@code data/<ns>/tags/<registry path>/<tag>.json}, #tag entries resolved): of the one
     * registry when {@code only}, else of every other.
     */
    private void loadTags(ResourceKey<?> registryKey, boolean only) {
        server.registryAccess().registries().forEach(registry -> {
            if (registry instanceof MappedRegistry<?> mapped && registry.key().equals(registryKey) == only) {
                loadTags(mapped);
            }
        });
    }

    private <T> void loadTags(MappedRegistry<T> registry) {
        Identifier registryId = registry.key().identifier();
        String directory = "tags/" + (registryId.getNamespace().equals("minecraft") ? registryId.getPath()
                : registryId.getNamespace() + "/" + registryId.getPath());
        Map<Identifier, List<String>> entries = new LinkedHashMap<>();
        data.listResources(directory, id -> id.getPath().endsWith(".json")).forEach((file, top) -> {
            String path = file.getPath().substring(directory.length() + 1, file.getPath().length() - ".json".length());
            Identifier tag = Identifier.fromNamespaceAndPath(file.getNamespace(), path);
            for (Resource resource : data.getResourceStack(file)) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
                    if (object.has("replace") && object.get("replace").getAsBoolean()) entries.remove(tag);
                    List<String> values = entries.computeIfAbsent(tag, k -> new ArrayList<>());
                    for (JsonElement value : object.getAsJsonArray("values")) {
                        // Minecraft reads an object entry's "required" flag, which defaults to
                        // true; here every object entry is marked optional whatever that flag
                        // says, so a missing id in it is never reported.
                        values.add(value.isJsonObject() ? "?" + value.getAsJsonObject().get("id").getAsString()
                                : value.getAsString());
                    }
                } catch (IOException | RuntimeException e) {
                    problems.add(file + ": " + e.getMessage());
                }
            }
        });
        for (Identifier tag : entries.keySet()) {
            Set<Holder<T>> holders = new LinkedHashSet<>();
            resolve(registry, tag, entries, holders, new LinkedHashSet<>());
            registry.bindTag(TagKey.create(registry.key(), tag), List.copyOf(holders));
        }
    }

    /** Adds a tag's members (entries prefixed "?" are optional, "#" names another tag). */
    private <T> void resolve(MappedRegistry<T> registry, Identifier tag, Map<Identifier, List<String>> entries,
            Set<Holder<T>> out, Set<Identifier> visiting) {
        if (!visiting.add(tag)) {
            problems.add("tag " + tag + " in " + registry.key().identifier() + " includes itself");
            return;
        }
        for (String value : entries.getOrDefault(tag, List.of())) {
            boolean optional = value.startsWith("?");
            String id = optional ? value.substring(1) : value;
            if (id.startsWith("#")) {
                Identifier inner = Identifier.parse(id.substring(1));
                if (entries.containsKey(inner)) {
                    resolve(registry, inner, entries, out, visiting);
                } else {
                    registry.get(TagKey.create(registry.key(), inner)).ifPresentOrElse(set -> set.forEach(out::add),
                            () -> {
                                if (!optional) problems.add("tag " + tag + ": unknown tag " + inner);
                            });
                }
            } else {
                registry.get(Identifier.parse(id)).ifPresentOrElse(out::add, () -> {
                    if (!optional) {
                        problems.add("tag " + tag + " in " + registry.key().identifier() + ": unknown " + id);
                    }
                });
            }
        }
        visiting.remove(tag);
    }
}
