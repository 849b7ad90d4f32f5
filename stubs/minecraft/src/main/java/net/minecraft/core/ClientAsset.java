// Stand-in for Minecraft's ClientAsset: only what this mod calls.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

/** An asset the client draws, by id. */
public interface ClientAsset {
    Identifier id();

    /** A texture, under textures/ with a .png extension. */
    record Texture(Identifier id, Identifier texturePath) implements ClientAsset {
        public Texture(Identifier id) {
            this(id, id.withPath(p -> "textures/" + p + ".png"));
        }
    }
}
