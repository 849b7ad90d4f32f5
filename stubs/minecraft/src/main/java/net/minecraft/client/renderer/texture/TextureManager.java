// Stand-in for Minecraft's TextureManager: only what this mod calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/** The textures by id. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = this.byPath.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /**
     * An id never registered gives null in this stub; Minecraft's TextureManager instead loads
     * that texture from the resources and registers it.
     */
    public @Nullable AbstractTexture getTexture(Identifier id) {
        return this.byPath.get(id);
    }

    public void release(Identifier id) {
        AbstractTexture old = this.byPath.remove(id);
        if (old != null) old.close();
    }
}
