/*
 * Loads keyframe animations from JSON resources and samples them per bone onto a reusable pose. A
 * client reload listener parses every matching file into an immutable map, then swaps it into a
 * static field that get reads. Each animation maps bone names to rotation, position and scale key
 * lists, sorted by time. apply wraps or clamps the time, then interpolates between the two keys
 * around it and adds or multiplies the result onto the pose.
 */
package com.milelor.fwip.client.mind;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.platform.FwipClientHooks;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jspecify.annotations.Nullable;

/**
 * A keyframe animation: per-bone rotation/position/scale channels with
 * timed keys and easing. Sampled values are applied on top of an existing
 * pose, so rotation and position keys are deltas and scale keys are factors.
 */
public final class KeyframeAnimation {
    /**
     * The ease of the later key in a pair shapes the blend leading up to it; keys without an ease
     * string get SMOOTH.
     */
    enum Ease { SMOOTH, LINEAR, STEP }

    record Key(float time, float x, float y, float z, Ease ease) {}

    static final class Channels {
        final List<Key> rotation = new ArrayList<>(), position = new ArrayList<>(), scale = new ArrayList<>();
    }

    /** Reusable pose the channels accumulate onto per bone. */
    public static final class Pose {
        /**
         * Scale starts at 1 and reset returns it to 1 because apply multiplies into it; the other
         * fields start at 0 because apply adds to them.
         */
        public float rx, ry, rz, px, py, pz, sx = 1, sy = 1, sz = 1;

        public void reset() {
            rx = ry = rz = px = py = pz = 0;
            sx = sy = sz = 1;
        }
    }

    final float length;
    final boolean loop;
    final Map<String, Channels> bones;

    private KeyframeAnimation(float length, boolean loop, Map<String, Channels> bones) {
        this.length = length;
        this.loop = loop;
        this.bones = bones;
    }

    public float length() {
        return length;
    }

    /**
     * Samples every channel of {@code bone} at {@code time} and accumulates
     * onto the pose: rotation and position are added, scale is multiplied.
     * Looping animations wrap the time, others clamp it to the length.
     */
    public void apply(String bone, float time, Pose out) {
        Channels c = bones.get(bone);
        if (c == null) return;
        // Looping wraps negative times too: with length 2 and time -0.5, (-0.5 % 2 + 2) % 2 gives
        // 1.5. Without looping only the upper end is clamped, and a time before the first key just
        // returns that key's values.
        float t = loop && length > 0 ? ((time % length) + length) % length : Math.min(time, length);
        if (!c.rotation.isEmpty()) {
            var v = sample(c.rotation, t, 0); out.rx += v[0]; out.ry += v[1]; out.rz += v[2];
        }
        if (!c.position.isEmpty()) {
            var v = sample(c.position, t, 0); out.px += v[0]; out.py += v[1]; out.pz += v[2];
        }
        if (!c.scale.isEmpty()) {
            // Scale keys are factors multiplied onto the current scale.
            var v = sample(c.scale, t, 1); out.sx *= v[0]; out.sy *= v[1]; out.sz *= v[2];
        }
    }

    /**
     * Every sample call returns this same array, so apply reads its three values before the next
     * call overwrites them.
     */
    private final float[] scratch = new float[3];

    /**
     * Assumes keys is non-empty and sorted by time, which apply's emptiness checks and read's sort
     * ensure.
     */
    private float[] sample(List<Key> keys, float t, float rest) {
        Key a = keys.get(0);
        if (t <= a.time()) return set(a.x(), a.y(), a.z());
        for (int i = 1; i < keys.size(); i++) {
            Key b = keys.get(i);
            if (t <= b.time()) {
                a = keys.get(i - 1);
                float span = b.time() - a.time();
                // Two keys at the same time give a zero span, so f is 1 and the later key's values
                // are used.
                float f = span <= 0 ? 1 : (t - a.time()) / span;
                f = switch (b.ease()) {
                    case LINEAR -> f;
                    // STEP holds the earlier key's values until t reaches the later key's time
                    // exactly.
                    case STEP -> f >= 1 ? 1 : 0;
                    // At f = 0.25 this gives 0.0625 * 2.5 = 0.15625, so motion eases in and out.
                    case SMOOTH -> f * f * (3f - 2f * f); // smoothstep
                };
                return set(Mth.lerp(f, a.x(), b.x()), Mth.lerp(f, a.y(), b.y()), Mth.lerp(f, a.z(), b.z()));
            }
        }
        // Past the last key the last values are held.
        Key last = keys.get(keys.size() - 1);
        return set(last.x(), last.y(), last.z());
    }

    private float[] set(float x, float y, float z) {
        scratch[0] = x;
        scratch[1] = y;
        scratch[2] = z;
        return scratch;
    }

    // ── registry ─────────────────────────────────────────────────────

    private static volatile Map<Identifier, KeyframeAnimation> loaded = Map.of();

    /** Registers the client resource reload listener that loads the animations. */
    public static void init() {
        FwipClientHooks.INSTANCE.registerClientReloadListener(Fwip.id("mind_animations"), new Listener());
    }

    /** null when no such animation is loaded. */
    @Nullable
    public static KeyframeAnimation get(Identifier id) {
        return loaded.get(id);
    }

    private static final class Listener extends SimplePreparableReloadListener<Map<Identifier, KeyframeAnimation>> {
        @Override
        protected Map<Identifier, KeyframeAnimation> prepare(ResourceManager manager, ProfilerFiller profiler) {
            Map<Identifier, KeyframeAnimation> out = new HashMap<>();
            for (var e : manager.listResources("animations",
                    loc -> loc.getNamespace().equals("fwip") && loc.getPath().endsWith(".json")).entrySet()) {
                Identifier file = e.getKey();
                String p = file.getPath();
                // A file at fwip:animations/idle/wave.json becomes the id fwip:idle/wave.
                Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(),
                    p.substring("animations/".length(), p.length() - ".json".length()));
                try (Reader r = e.getValue().openAsReader()) {
                    out.put(id, parse(JsonParser.parseReader(r).getAsJsonObject()));
                } catch (Exception ex) {
                    Fwip.LOGGER.error("Fwip: could not read animation {}: {}", file, ex.toString());
                }
            }
            return Map.copyOf(out);
        }

        @Override
        protected void apply(Map<Identifier, KeyframeAnimation> prepared, ResourceManager manager, ProfilerFiller profiler) {
            // Runs after prepare has built the complete map, and only then does the new set become
            // visible.
            loaded = prepared;
        }

        public String getName() {
            return "Fwip mind animations";
        }
    }

    static KeyframeAnimation parse(JsonObject json) {
        // With no length the animation is 0 long, so a non-looping sample clamps any time to 0 or
        // below and yields the first keys.
        float length = json.has("length") ? json.get("length").getAsFloat() : 0;
        boolean loop = json.has("loop") && json.get("loop").getAsBoolean();
        Map<String, Channels> bones = new HashMap<>();
        // With no bones object the map stays empty and apply changes nothing.
        JsonObject b = json.getAsJsonObject("bones");
        if (b != null) {
            for (var e : b.entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                Channels c = new Channels();
                read(o, "rotation", c.rotation);
                read(o, "position", c.position);
                read(o, "scale", c.scale);
                bones.put(e.getKey(), c);
            }
        }
        return new KeyframeAnimation(length, loop, bones);
    }

    private static void read(JsonObject o, String channel, List<Key> out) {
        JsonArray arr = o.getAsJsonArray(channel);
        if (arr == null) return;
        for (JsonElement el : arr) {
            // Each key is [time, [x, y, z]] with an optional third element naming the ease;
            // unknown names fall back to SMOOTH.
            JsonArray k = el.getAsJsonArray();
            JsonArray v = k.get(1).getAsJsonArray();
            Ease ease = Ease.SMOOTH;
            if (k.size() > 2) ease = switch (k.get(2).getAsString()) {
                case "linear" -> Ease.LINEAR;
                case "step" -> Ease.STEP;
                default -> Ease.SMOOTH;
            };
            out.add(new Key(k.get(0).getAsFloat(), v.get(0).getAsFloat(), v.get(1).getAsFloat(), v.get(2).getAsFloat(), ease));
        }
        // List.sort is stable, so keys with equal times keep their file order.
        out.sort((x, y) -> Float.compare(x.time(), y.time()));
    }
}
