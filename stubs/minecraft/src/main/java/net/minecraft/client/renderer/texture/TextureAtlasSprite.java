// Stand-in for Minecraft's TextureAtlasSprite: only what this mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.Transparency;
import net.minecraft.resources.Identifier;

/** A sprite's place in its atlas, as UV bounds. */
public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final SpriteContents contents;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(Identifier atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight, int x,
            int y) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + contents.width()) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + contents.height()) / atlasHeight;
    }

    public SpriteContents contents() {
        return this.contents;
    }

    public Transparency transparency() {
        return this.contents.transparency();
    }

    public Identifier atlasLocation() {
        return this.atlasLocation;
    }

    public float getU0() {
        return this.u0;
    }

    public float getU1() {
        return this.u1;
    }

    public float getV0() {
        return this.v0;
    }

    public float getV1() {
        return this.v1;
    }

    public float getU(float offset) {
        return this.u0 + (this.u1 - this.u0) * offset;
    }

    public float getV(float offset) {
        return this.v0 + (this.v1 - this.v0) * offset;
    }
}
