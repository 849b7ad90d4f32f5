// Stand-in for Minecraft's SpriteContents: only what this mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Transparency;
import net.minecraft.resources.Identifier;

/** A sprite's name, size and pixels. */
public record SpriteContents(Identifier name, int width, int height, NativeImage image) {
    /** Whether any pixel is fully clear or partly clear. */
    public Transparency transparency() {
        boolean transparent = false;
        boolean translucent = false;
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                int a = this.image.getPixel(x, y) >>> 24;
                if (a == 0) transparent = true;
                else if (a < 255) translucent = true;
            }
        }
        return new Transparency(transparent, translucent);
    }

    /** Whether the image is a vertical strip of square frames. */
    public boolean isAnimated() {
        return this.height > this.width && this.height % this.width == 0;
    }
}
