// Stand-in for Minecraft's SpriteLoader: only what this mod calls.
package net.minecraft.client.renderer.texture;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;

/** Stitches an atlas: the sprites its definitions list, read from their PNGs, laid out in one sheet. */
public class SpriteLoader {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** One atlas stitch: its size and where each sprite landed. */
    public record Preparations(int width, int height, TextureAtlasSprite missing, Map<Identifier, TextureAtlasSprite> regions) {
    }

    /**
     * The atlas {@code atlasId} (drawn from {@code location}) as the packs define it in
     * {@code assets/<namespace>/atlases/<path>.json}: every pack's definition adds its sources.
     */
    public static Preparations loadAndStitch(ResourceManager manager, Identifier atlasId, Identifier location) {
        List<SpriteContents> sprites = new ArrayList<>();
        sprites.add(new SpriteContents(MissingTextureAtlasSprite.getLocation(), 16, 16, new NativeImage(16, 16, false)));
        listSprites(manager, atlasId).forEach((id, file) -> {
            SpriteContents contents = load(manager, id, file);
            if (contents != null) sprites.add(contents);
        });
        return stitch(location, sprites);
    }

    /** Each sprite the definitions' sources name, by sprite id, with its texture file. */
    private static Map<Identifier, Identifier> listSprites(ResourceManager manager, Identifier atlasId) {
        Map<Identifier, Identifier> sprites = new TreeMap<>();
        for (Resource definition : manager.getResourceStack(atlasId.withPath(p -> "atlases/" + p + ".json"))) {
            try (Reader reader = definition.openAsReader()) {
                for (JsonElement element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("sources")) {
                    JsonObject source = element.getAsJsonObject();
                    String type = Identifier.parse(source.get("type").getAsString()).getPath();
                    if (type.equals("directory")) {
                        // textures/<source>/<name>.png becomes <prefix><name>, in the file's namespace.
                        String folder = "textures/" + source.get("source").getAsString();
                        String prefix = source.get("prefix").getAsString();
                        manager.listResources(folder, f -> f.getPath().endsWith(".png")).keySet().forEach(file ->
                                sprites.put(file.withPath(p -> prefix + p.substring(folder.length() + 1, p.length() - 4)), file));
                    } else if (type.equals("single")) {
                        Identifier resource = Identifier.parse(source.get("resource").getAsString());
                        Identifier sprite = source.has("sprite") ? Identifier.parse(source.get("sprite").getAsString()) : resource;
                        sprites.put(sprite, resource.withPath(p -> "textures/" + p + ".png"));
                    } else {
                        LOGGER.warn("Unknown sprite source type {} in {} of {}", type, atlasId, definition.sourcePackId());
                    }
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Couldn't read the atlas definition {} of {}: {}", atlasId, definition.sourcePackId(), e.toString());
            }
        }
        return sprites;
    }

    /** The sprite's PNG; with an {@code animation} in its {@code .png.mcmeta}, cut into square frames. */
    private static SpriteContents load(ResourceManager manager, Identifier id, Identifier file) {
        try (InputStream in = manager.open(file)) {
            NativeImage image = NativeImage.read(in);
            Optional<Resource> meta = manager.getResource(file.withPath(p -> p + ".mcmeta"));
            boolean animated = false;
            if (meta.isPresent()) {
                try (Reader reader = meta.get().openAsReader()) {
                    animated = JsonParser.parseReader(reader).getAsJsonObject().has("animation");
                }
            }
            int frame = Math.min(image.getWidth(), image.getHeight());
            return animated ? new SpriteContents(id, frame, frame, image)
                    : new SpriteContents(id, image.getWidth(), image.getHeight(), image);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Couldn't load the sprite {} from {}: {}", id, file, e.toString());
            return null;
        }
    }

    /**
     * Lays the sprites out in rows, tallest first, in a sheet whose sides are powers of two (its width the smallest
     * that holds their area and the widest sprite), each sprite taking one frame's room.
     */
    private static Preparations stitch(Identifier location, List<SpriteContents> sprites) {
        List<SpriteContents> order = new ArrayList<>(sprites);
        order.sort(Comparator.comparingInt(SpriteContents::height).thenComparingInt(SpriteContents::width).reversed());
        long area = 0;
        int width = 1;
        for (SpriteContents s : order) {
            area += (long) s.width() * s.height();
            while (width < s.width()) width *= 2;
        }
        while ((long) width * width < area) width *= 2;
        int[][] at = new int[order.size()][];
        int x = 0;
        int y = 0;
        int row = 0;
        for (int i = 0; i < order.size(); i++) {
            SpriteContents s = order.get(i);
            if (x + s.width() > width) {
                x = 0;
                y += row;
                row = 0;
            }
            at[i] = new int[] {x, y};
            x += s.width();
            row = Math.max(row, s.height());
        }
        int height = 1;
        while (height < y + row) height *= 2;
        TextureAtlasSprite missing = null;
        Map<Identifier, TextureAtlasSprite> regions = new HashMap<>();
        for (int i = 0; i < order.size(); i++) {
            TextureAtlasSprite sprite = new TextureAtlasSprite(location, order.get(i), width, height, at[i][0], at[i][1]);
            if (sprites.get(0) == order.get(i)) missing = sprite;
            else regions.put(order.get(i).name(), sprite);
        }
        return new Preparations(width, height, missing, Map.copyOf(regions));
    }
}
