// Stand-in for LambDynamicLights' client entry: runs the initializers, and lights the entities its data names.
package dev.lambdaurora.lambdynlights;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.lambdaurora.lambdynlights.api.DynamicLightsContext;
import dev.lambdaurora.lambdynlights.api.DynamicLightsInitializer;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;
import dev.lambdaurora.lambdynlights.api.entity.luminance.EntityLuminance;
import dev.lambdaurora.lambdynlights.api.item.ItemLightSourceManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import standin.mods.Hosts;

/**
 * LambDynamicLights on Fabric: at client start every {@code lambdynlights:initializer} entrypoint is handed the
 * context (its behaviour manager) and registers its luminance types. Which entities give light is data: each
 * {@code assets/<ns>/dynamiclights/entity/*.json} matches an entity type (an empty match: every entity) and lists
 * luminances by type id, read with that type's codec. Each client tick every entity of the client's level that an entry matches gives the highest
 * level its luminances compute; a change of an entity's level is printed.
 */
public final class LambDynLights implements ClientModInitializer {
    private static final DynamicLightBehaviorManager BEHAVIORS = new DynamicLightBehaviorManager();
    private static final ItemLightSourceManager ITEMS = new ItemLightSourceManager();
    private static Map<Identifier, List<EntityLuminance>> byType;
    private static final Map<Entity, Integer> LIT = new HashMap<>();
    /** The key of the entries whose match names no type: they match every entity. */
    private static final Identifier ANY = Identifier.fromNamespaceAndPath("lambdynlights", "any");

    @Override
    public void onInitializeClient() {
        DynamicLightsContext context = new DynamicLightsContext(BEHAVIORS);
        for (EntrypointContainer<DynamicLightsInitializer> entry : FabricLoader.getInstance()
                .getEntrypointContainers("lambdynlights:initializer", DynamicLightsInitializer.class)) {
            List<Identifier> before = new ArrayList<>(EntityLuminance.Type.registry().keySet());
            entry.getEntrypoint().onInitializeDynamicLights(context);
            List<Identifier> added = new ArrayList<>(EntityLuminance.Type.registry().keySet());
            added.removeAll(before);
            Hosts.report("LambDynamicLights", "initializer " + entry.getEntrypoint().getClass().getName() + " of "
                    + entry.getProviderId() + ": entity luminance types " + added + ", "
                    + BEHAVIORS.getBehaviors().size() + " light behaviours");
        }
        ClientTickEvents.END_CLIENT_TICK.register(LambDynLights::tick);
    }

    /** The light level an entity gives: the highest of the luminances its type's entries list; 0 when none. */
    private static int luminance(Entity entity) {
        int light = 0;
        List<EntityLuminance> luminances = new ArrayList<>(entries().getOrDefault(ANY, List.of()));
        luminances.addAll(entries().getOrDefault(EntityType.getKey(entity.getType()), List.of()));
        for (EntityLuminance luminance : luminances) {
            light = Math.max(light, luminance.getLuminance(ITEMS, entity));
        }
        return Math.max(0, Math.min(15, light));
    }

    private static void tick(Minecraft minecraft) {
        if (minecraft.level == null) return;
        Map<Entity, Integer> now = new LinkedHashMap<>();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            int light = luminance(entity);
            if (light > 0) now.put(entity, light);
        }
        for (Map.Entry<Entity, Integer> e : now.entrySet()) {
            if (!e.getValue().equals(LIT.get(e.getKey()))) {
                Hosts.show("LambDynamicLights", e.getKey().getDisplayName().getString() + " (entity "
                        + e.getKey().getId() + ") gives light level " + e.getValue());
            }
        }
        for (Entity entity : LIT.keySet()) {
            if (!now.containsKey(entity)) {
                Hosts.show("LambDynamicLights", entity.getDisplayName().getString() + " (entity " + entity.getId()
                        + ") gives no light");
            }
        }
        LIT.clear();
        LIT.putAll(now);
    }

    /** The entity luminance entries of the client's resources, by entity type (read once). */
    private static Map<Identifier, List<EntityLuminance>> entries() {
        if (byType != null) return byType;
        byType = new HashMap<>();
        Map<Identifier, Resource> files = Minecraft.getInstance().getResourceManager()
                .listResources("dynamiclights/entity", id -> id.getPath().endsWith(".json"));
        files.forEach((id, resource) -> {
            try (Reader reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject match = json.getAsJsonObject("match");
                Identifier type = match.has("type") ? Identifier.parse(match.get("type").getAsString()) : ANY;
                for (JsonElement luminance : json.getAsJsonArray("luminance")) {
                    Identifier kind = Identifier.parse(luminance.getAsJsonObject().get("type").getAsString());
                    EntityLuminance.Type registered = EntityLuminance.Type.registry().get(kind);
                    if (registered == null) {
                        System.err.println("[LambDynamicLights] " + id + ": unknown luminance type " + kind);
                        continue;
                    }
                    registered.codec().codec().parse(JsonOps.INSTANCE, luminance)
                            .resultOrPartial(error -> System.err.println("[LambDynamicLights] " + id + ": " + error))
                            .ifPresent(made -> byType.computeIfAbsent(type, t -> new ArrayList<>()).add(made));
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("[LambDynamicLights] " + id + ": " + e);
            }
        });
        return byType;
    }
}
