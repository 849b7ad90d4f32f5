// Stand-in for Forge's LootModifierManager: only what this mod calls.
package net.minecraftforge.common.loot;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * The global loot modifiers, read at each reload: {@code data/forge/loot_modifiers/global_loot_modifiers.json}
 * names them (every pack's list is added, "replace" drops the earlier packs'), and each is read from
 * {@code data/<namespace>/loot_modifiers/<path>.json} through the serializer its "type" names. One that does not
 * read is left out and logged.
 */
public class LootModifierManager extends SimplePreparableReloadListener<List<IGlobalLootModifier>> {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Identifier INDEX = Identifier.fromNamespaceAndPath("forge",
            "loot_modifiers/global_loot_modifiers.json");

    private final HolderLookup.Provider registries;
    private List<IGlobalLootModifier> modifiers = List.of();

    public LootModifierManager(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    /** The modifiers in the order the lists name them. */
    public List<IGlobalLootModifier> getAllLootMods() {
        return modifiers;
    }

    @Override
    protected List<IGlobalLootModifier> prepare(ResourceManager manager, ProfilerFiller profiler) {
        List<Identifier> names = new ArrayList<>();
        for (Resource index : manager.getResourceStack(INDEX)) {
            try (Reader reader = index.openAsReader()) {
                JsonObject list = JsonParser.parseReader(reader).getAsJsonObject();
                if (list.has("replace") && list.get("replace").getAsBoolean()) names.clear();
                for (JsonElement entry : list.getAsJsonArray("entries")) {
                    Identifier name = Identifier.parse(entry.getAsString());
                    // A name listed again by a later pack keeps its first place here: if pack A
                    // lists x then y and pack B lists x, the order stays x, y. Forge instead
                    // removes the name and adds it again, which gives y, x.
                    if (!names.contains(name)) names.add(name);
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't read global loot modifier list {} in pack {}", INDEX, index.sourcePackId(), e);
            }
        }
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
        List<IGlobalLootModifier> out = new ArrayList<>();
        for (Identifier name : names) {
            Identifier file = Identifier.fromNamespaceAndPath(name.getNamespace(),
                    "loot_modifiers/" + name.getPath() + ".json");
            try (Reader reader = manager.getResource(file)
                    .orElseThrow(() -> new FileNotFoundException(file.toString())).openAsReader()) {
                IGlobalLootModifier.DIRECT_CODEC.parse(ops, JsonParser.parseReader(reader))
                        .resultOrPartial(error -> LOGGER.warn("Could not decode loot modifier {}: {}", name, error))
                        .ifPresent(out::add);
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't parse loot modifier {}", name, e);
            }
        }
        return out;
    }

    @Override
    protected void apply(List<IGlobalLootModifier> prepared, ResourceManager manager, ProfilerFiller profiler) {
        this.modifiers = List.copyOf(prepared);
    }
}
