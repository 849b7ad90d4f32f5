// Stand-in for Minecraft's SimpleJsonResourceReloadListener: only what this mod calls.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.util.profiling.ProfilerFiller;

/** Reads every JSON file of one directory with a codec; a file that fails to read is skipped. */
public abstract class SimpleJsonResourceReloadListener<T> extends SimplePreparableReloadListener<Map<Identifier, T>> {
    private final Codec<T> codec;
    private final FileToIdConverter lister;

    protected SimpleJsonResourceReloadListener(Codec<T> codec, FileToIdConverter lister) {
        this.codec = codec;
        this.lister = lister;
    }

    @Override
    protected Map<Identifier, T> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<Identifier, T> out = new HashMap<>();
        for (Map.Entry<Identifier, Resource> e : lister.listMatchingResources(manager).entrySet()) {
            Identifier id = lister.fileToId(e.getKey());
            try (Reader reader = e.getValue().openAsReader()) {
                JsonElement json = JsonParser.parseReader(reader);
                codec.parse(JsonOps.INSTANCE, json).result().ifPresent(value -> out.put(id, value));
            } catch (IOException | RuntimeException ex) {
                // Unreadable files are left out.
            }
        }
        return out;
    }
}
