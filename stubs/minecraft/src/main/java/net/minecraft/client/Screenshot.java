// Stand-in for Minecraft's Screenshot: only what this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import net.minecraft.network.chat.Component;

/** Saves the target's pixels under screenshots/; nothing is drawn, so the image is blank. */
public class Screenshot {
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale,
            Consumer<Component> callback) {
        File dir = new File(gameDirectory, "screenshots");
        File file = new File(dir, name);
        try {
            dir.mkdirs();
            int w = Math.max(1, target.width / downscale);
            int h = Math.max(1, target.height / downscale);
            ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", file);
            callback.accept(Component.translatable("screenshot.success", file.getName()));
        } catch (IOException e) {
            callback.accept(Component.translatable("screenshot.failure", e.getMessage()));
        }
    }
}
