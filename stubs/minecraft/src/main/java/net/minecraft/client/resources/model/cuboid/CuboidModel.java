// Stand-in for Minecraft's CuboidModel: only what this mod calls.
package net.minecraft.client.resources.model.cuboid;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.math.Quadrant;
import java.io.Reader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** A block-style model file: its own geometry (if it declares elements) and its parent. */
public record CuboidModel(@Nullable UnbakedGeometry geometry, @Nullable Identifier parent) {
    /** Reads the JSON form: "parent", and "elements" with from, to, rotation, light_emission and faces. */
    public static CuboidModel fromStream(Reader reader) {
        // This stub reads only parent and elements; Minecraft's model reader also reads textures,
        // display, gui_light and ambientocclusion.
        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
        Identifier parent = json.has("parent") ? Identifier.parse(json.get("parent").getAsString()) : null;
        UnbakedGeometry geometry = null;
        if (json.has("elements")) {
            List<CuboidModelElement> elements = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray("elements")) elements.add(element(e.getAsJsonObject()));
            geometry = new UnbakedCuboidGeometry(List.copyOf(elements));
        }
        return new CuboidModel(geometry, parent);
    }

    private static CuboidModelElement element(JsonObject json) {
        // This stub takes any bounds; Minecraft rejects from and to values outside -16 to 32.
        Vector3f from = vec(json.getAsJsonArray("from"));
        Vector3f to = vec(json.getAsJsonArray("to"));
        Map<Direction, CuboidFace> faces = new EnumMap<>(Direction.class);
        JsonObject facesJson = json.getAsJsonObject("faces");
        if (facesJson != null) {
            for (Map.Entry<String, JsonElement> f : facesJson.entrySet()) {
                faces.put(Direction.valueOf(f.getKey().toUpperCase(Locale.ROOT)), face(f.getValue().getAsJsonObject()));
            }
        }
        CuboidRotation rotation = json.has("rotation") ? rotation(json.getAsJsonObject("rotation")) : null;
        int light = json.has("light_emission") ? json.get("light_emission").getAsInt() : 0;
        return new CuboidModelElement(from, to, faces, rotation, light);
    }

    private static CuboidFace face(JsonObject json) {
        CuboidFace.UVs uvs = null;
        if (json.has("uv")) {
            JsonArray uv = json.getAsJsonArray("uv");
            uvs = new CuboidFace.UVs(uv.get(0).getAsFloat(), uv.get(1).getAsFloat(), uv.get(2).getAsFloat(),
                    uv.get(3).getAsFloat());
        }
        Direction cull = json.has("cullface") ? Direction.valueOf(json.get("cullface").getAsString().toUpperCase(Locale.ROOT)) : null;
        int tint = json.has("tintindex") ? json.get("tintindex").getAsInt() : -1;
        // A face without texture gets an empty string here, where Minecraft's reader throws.
        String texture = json.has("texture") ? json.get("texture").getAsString() : "";
        // This stub turns any angle into quarter turns (45 gives 0, -90 gives 3), where Minecraft
        // throws on anything but 0, 90, 180 and 270.
        int turns = json.has("rotation") ? Math.floorMod(json.get("rotation").getAsInt() / 90, 4) : 0;
        return new CuboidFace(cull, tint, texture, uvs, Quadrant.values()[turns]);
    }

    /** A turn about one axis through the origin; with rescale the two other axes stretch so the box keeps its span. */
    private static CuboidRotation rotation(JsonObject json) {
        Vector3f origin = vec(json.getAsJsonArray("origin")).div(16.0F);
        String axis = json.get("axis").getAsString();
        float radians = (float) Math.toRadians(json.get("angle").getAsFloat());
        Matrix4f transform = switch (axis) {
            case "x" -> new Matrix4f().rotationX(radians);
            case "y" -> new Matrix4f().rotationY(radians);
            case "z" -> new Matrix4f().rotationZ(radians);
            default -> throw new IllegalArgumentException("Invalid rotation axis " + axis);
        };
        if (json.has("rescale") && json.get("rescale").getAsBoolean() && Math.cos(radians) != 0.0) {
            float s = (float) (1.0 / Math.abs(Math.cos(radians)));
            Vector3f scale = switch (axis) {
                case "x" -> new Vector3f(1.0F, s, s);
                case "y" -> new Vector3f(s, 1.0F, s);
                default -> new Vector3f(s, s, 1.0F);
            };
            transform = new Matrix4f().scale(scale).mul(transform);
        }
        return new CuboidRotation(origin, transform);
    }

    private static Vector3f vec(JsonArray a) {
        return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
    }
}
