// Stand-in for Minecraft's AtlasManager: only what this mod calls.
package net.minecraft.client.resources.model.sprite;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

/** The texture atlases by id. */
public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        TextureAtlas atlas = this.atlases.get(id);
        if (atlas == null) throw new IllegalArgumentException("Invalid atlas id: " + id);
        return atlas;
    }

    public void add(Identifier id, TextureAtlas atlas) {
        this.atlases.put(id, atlas);
    }
}
