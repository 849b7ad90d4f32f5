// Stand-in for WTHIT's start-up and its HUD tooltip: what it does with the plugins wthit_plugins.json names.
package mcp.mobius.waila;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mcp.mobius.waila.api.IClientRegistrar;
import mcp.mobius.waila.api.ICommonRegistrar;
import mcp.mobius.waila.api.IDataProvider;
import mcp.mobius.waila.api.IDataReader;
import mcp.mobius.waila.api.IDataWriter;
import mcp.mobius.waila.api.IEntityAccessor;
import mcp.mobius.waila.api.IPluginConfig;
import mcp.mobius.waila.api.IServerAccessor;
import mcp.mobius.waila.api.ITooltip;
import mcp.mobius.waila.api.IWailaClientPlugin;
import mcp.mobius.waila.api.IWailaCommonPlugin;
import mcp.mobius.waila.api.component.ItemListComponent;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import standin.mods.Hosts;

/**
 * WTHIT's part, on every loader: its plugins are those each mod's {@code wthit_plugins.json} names (plugin id, with
 * a common and a client entrypoint class). At start the common entrypoints register (local options, server data
 * providers), on the client the client ones (tooltip bodies); each client tick WTHIT traces what the player looks at
 * and, for an entity, builds its tooltip: the name, then the body lines, reading the data the providers wrote for
 * that entity on the server (sent along, as WTHIT's request does). The tooltip is printed when it appears or changes.
 */
public final class Waila {
    private static final ICommonRegistrar COMMON = new ICommonRegistrar();
    private static final IClientRegistrar CLIENT = new IClientRegistrar();

    private Waila() {}

    /** Every plugin the mods declare: id to its entrypoints ({@code common}, {@code client}: class names). */
    private static Map<String, Map<String, String>> declared() {
        Map<String, Map<String, String>> plugins = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(Thread.currentThread().getContextClassLoader()
                    .getResources("wthit_plugins.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> plugin
                            : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        Map<String, String> entrypoints = new LinkedHashMap<>();
                        JsonObject declared = plugin.getValue().getAsJsonObject().getAsJsonObject("entrypoints");
                        for (Map.Entry<String, JsonElement> e : declared.entrySet()) {
                            entrypoints.put(e.getKey(), e.getValue().getAsString());
                        }
                        plugins.putIfAbsent(plugin.getKey(), entrypoints);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read wthit_plugins.json", e);
        }
        return plugins;
    }

    /** The common entrypoint of every plugin. */
    public static void registerCommon() {
        declared().forEach((id, entrypoints) -> {
            if (!entrypoints.containsKey("common")) return;
            IWailaCommonPlugin plugin = Hosts.make(entrypoints.get("common"), IWailaCommonPlugin.class);
            int options = COMMON.getLocalConfig().size();
            int data = COMMON.getEntityData().size();
            plugin.register(COMMON);
            List<String> what = new ArrayList<>();
            new ArrayList<>(COMMON.getLocalConfig().entrySet()).subList(options, COMMON.getLocalConfig().size())
                    .forEach(e -> what.add("option " + e.getKey() + "=" + e.getValue()));
            for (var registered : COMMON.getEntityData().subList(data, COMMON.getEntityData().size())) {
                what.add("entity data for " + registered.entityClass().getSimpleName());
            }
            Hosts.report("WTHIT", "plugin " + id + " common (" + plugin.getClass().getName() + "): "
                    + (what.isEmpty() ? "nothing" : String.join(", ", what)));
        });
    }

    /** The client entrypoint of every plugin. */
    public static void registerClient() {
        declared().forEach((id, entrypoints) -> {
            if (!entrypoints.containsKey("client")) return;
            IWailaClientPlugin plugin = Hosts.make(entrypoints.get("client"), IWailaClientPlugin.class);
            int bodies = CLIENT.getBodies().size();
            plugin.register(CLIENT);
            List<String> what = new ArrayList<>();
            for (IClientRegistrar.Body body : CLIENT.getBodies().subList(bodies, CLIENT.getBodies().size())) {
                what.add("entity body for " + body.entityClass().getSimpleName());
            }
            Hosts.report("WTHIT", "plugin " + id + " client (" + plugin.getClass().getName() + "): "
                    + (what.isEmpty() ? "nothing" : String.join(", ", what)));
        });
    }

    /** One client tick: the tooltip of the entity the player looks at, printed when it changed. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void tick(Minecraft minecraft) {
        Entity target = minecraft.player == null ? null
                : Hosts.lookedAt(minecraft, Math.max(minecraft.player.blockInteractionRange(),
                        minecraft.player.entityInteractionRange()));
        if (target == null) {
            Hosts.showWhileChanged("WTHIT", null);
            return;
        }
        IPluginConfig config = new IPluginConfig(COMMON.getLocalConfig());
        IDataWriter data = new IDataWriter();
        Entity onServer = Hosts.onServer(minecraft, target);
        if (onServer != null) {
            for (ICommonRegistrar.EntityData<?> registered : COMMON.getEntityData()) {
                if (!registered.entityClass().isInstance(onServer)) continue;
                ((IDataProvider) registered.provider()).appendData(data, new IServerAccessor<>(onServer), config);
            }
        }
        ITooltip tooltip = new ITooltip();
        tooltip.addLine(target.getDisplayName());
        IEntityAccessor accessor = new IEntityAccessor(target, new IDataReader(data.raw()));
        for (IClientRegistrar.Body body : CLIENT.getBodies()) {
            if (body.entityClass().isInstance(target)) body.provider().appendBody(tooltip, accessor, config);
        }
        List<String> lines = new ArrayList<>();
        for (Object line : tooltip.getLines()) {
            lines.add(Hosts.text(line instanceof ItemListComponent items ? items.getItems() : line));
        }
        Hosts.showWhileChanged("WTHIT", String.join(" | ", lines));
    }
}
