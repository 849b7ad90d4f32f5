// Stand-in launcher for Fabric: reads each fabric.mod.json, applies the mixin configs it names, then starts the game.
package standin.fabric;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;

import standin.launch.boot.Launch;

/**
 * {@code standin.launch.boot.Launch standin.fabric.FabricLaunch [--client] [--ticks N] [--mods ID,...]}: Fabric
 * Loader's part. Every {@code fabric.mod.json} on the class path is a mod (and so is each compat mod {@code --mods}
 * names, read from its stand-in's metadata in stubs/mods): its id is loaded, its {@code mixins} are applied
 * (with the Fabric API stand-in's own config), and its entrypoints are kept by name for {@link FabricGame}. This
 * class touches no game class, so that the mixins are in place before any is loaded.
 */
public final class FabricLaunch {
    /** The Fabric API stand-in's mixins into the Minecraft stand-in, as Fabric API ships its own. */
    static final String API_MIXINS = "fabric-api-stand-in.mixins.json";

    /** One mod's metadata: what the launcher reads of it. */
    record ModMetadata(String id, Map<String, List<String>> entrypoints, List<String> mixins) {
    }

    private FabricLaunch() {}

    public static void main(String[] args) throws Exception {
        boolean client = List.of(args).contains("--client");
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<ModMetadata> mods = readMods(loader, client);
        mods.addAll(hostMods(loader, client, Launch.requestedMods(args), mods));
        List<String> configs = new ArrayList<>();
        if (Thread.currentThread().getContextClassLoader().getResource(API_MIXINS) != null) {
            configs.add(API_MIXINS);
        }
        for (ModMetadata mod : mods) configs.addAll(mod.mixins());
        // The loader knows every mod and its entrypoints before the mixin configs are read (their plugins may ask).
        FabricLoader fabric = FabricLoader.getInstance();
        for (ModMetadata mod : mods) {
            fabric.addMod(mod.id());
            for (Map.Entry<String, List<String>> e : mod.entrypoints().entrySet()) {
                for (String value : e.getValue()) fabric.addEntrypoint(mod.id(), e.getKey(), value);
            }
        }
        Launch.addMixinConfigs(configs);
        Launch.finishMixins(client);
        FabricGame.start(mods, client, args);
    }

    /** Reads every {@code fabric.mod.json} the class path holds. */
    static List<ModMetadata> readMods(ClassLoader loader, boolean client) throws IOException {
        List<ModMetadata> mods = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                ModMetadata mod = parse(JsonParser.parseReader(reader).getAsJsonObject(), client);
                // A mod met again later on the class path (its jar and its classes folder) is the first one.
                if (mods.stream().noneMatch(m -> m.id().equals(mod.id()))) mods.add(mod);
            } catch (RuntimeException e) {
                throw new IllegalStateException("Bad fabric.mod.json at " + url, e);
            }
        }
        return mods;
    }

    /**
     * The compat mods a run asks for ({@code --mods}, less those already found): a mod whose stand-in (stubs/mods)
     * carries {@code standin/mods/<id>/fabric.mod.json} is read from it; any other id is a mod with no entrypoints.
     */
    static List<ModMetadata> hostMods(ClassLoader loader, boolean client, List<String> ids, List<ModMetadata> found)
            throws IOException {
        List<ModMetadata> mods = new ArrayList<>();
        for (String id : ids) {
            if (found.stream().anyMatch(m -> m.id().equals(id))) continue;
            if (mods.stream().anyMatch(m -> m.id().equals(id))) continue;
            URL url = loader.getResource("standin/mods/" + id + "/fabric.mod.json");
            if (url == null) {
                mods.add(new ModMetadata(id, Map.of(), List.of()));
                continue;
            }
            try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                mods.add(parse(JsonParser.parseReader(reader).getAsJsonObject(), client));
            }
        }
        return mods;
    }

    private static ModMetadata parse(JsonObject json, boolean client) {
        String id = json.get("id").getAsString();
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> values = new ArrayList<>();
                for (JsonElement value : e.getValue().getAsJsonArray()) {
                    values.add(value.isJsonObject() ? value.getAsJsonObject().get("value").getAsString()
                            : value.getAsString());
                }
                entrypoints.put(e.getKey(), values);
            }
        }
        List<String> mixins = new ArrayList<>();
        if (json.has("mixins")) {
            JsonArray array = json.getAsJsonArray("mixins");
            for (JsonElement value : array) {
                if (value.isJsonPrimitive()) {
                    mixins.add(value.getAsString());
                } else {
                    JsonObject config = value.getAsJsonObject();
                    String environment = config.has("environment") ? config.get("environment").getAsString() : "*";
                    if (environment.equals("*") || environment.equals(client ? "client" : "server")) {
                        mixins.add(config.get("config").getAsString());
                    }
                }
            }
        }
        return new ModMetadata(id, entrypoints, mixins);
    }
}
