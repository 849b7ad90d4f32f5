// Stand-in for Minecraft's TextureAtlas: only what this mod calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** An atlas's sprites by name; a name not stitched gives the missing sprite. */
public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    public static final Identifier LOCATION_ITEMS = Identifier.withDefaultNamespace("textures/atlas/items.png");
    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> texturesByName = new HashMap<>();
    private TextureAtlasSprite missingSprite;

    public TextureAtlas(Identifier location) {
        this.location = location;
    }

    /**
     * This stub only swaps in the new sprite maps; Minecraft's atlas upload also creates and fills
     * the atlas's GPU texture.
     */
    public void upload(SpriteLoader.Preparations preparations) {
        this.texturesByName.clear();
        this.texturesByName.putAll(preparations.regions());
        this.missingSprite = preparations.missing();
    }

    public TextureAtlasSprite getSprite(Identifier name) {
        return this.texturesByName.getOrDefault(name, this.missingSprite);
    }

    public Identifier location() {
        return this.location;
    }
}
