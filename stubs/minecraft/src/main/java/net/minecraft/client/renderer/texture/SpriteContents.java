// Stand-in for Minecraft's SpriteContents: only what this mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Transparency;
import net.minecraft.resources.Identifier;

/** A sprite's name, frame size and pixels (an animation's frames side by side or stacked in the image). */
public record SpriteContents(Identifier name, int width, int height, NativeImage image) {
    /** Whether any pixel (of any frame) is fully clear or partly clear. */
    public Transparency transparency() {
        boolean transparent = false;
        boolean translucent = false;
        for (int y = 0; y < this.image.getHeight(); y++) {
            for (int x = 0; x < this.image.getWidth(); x++) {
                int a = this.image.getPixel(x, y) >>> 24;
                if (a == 0) transparent = true;
                else if (a < 255) translucent = true;
            }
        }
        return new Transparency(transparent, translucent);
    }

    /** Whether the image holds more than one frame. */
    public boolean isAnimated() {
        return this.image.getWidth() / this.width * (this.image.getHeight() / this.height) > 1;
    }
}
