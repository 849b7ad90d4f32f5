// Stand-in for Mojang's NativeImage: only what this mod calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/** An image in memory as ARGB ints, read from and written to PNG with the JDK's image I/O. */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * The zero flag is ignored and pixels always start at 0, as Java arrays do, unlike the game,
     * which leaves native memory uninitialised when the flag is false.
     */
    public NativeImage(int width, int height, boolean zero) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Not an image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        img.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
        return out;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    private int index(int x, int y) {
        if (this.pixels == null) throw new IllegalStateException("Image is closed");
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + this.width + "x" + this.height);
        }
        return x + y * this.width;
    }

    /** The pixel as ARGB. */
    public int getPixel(int x, int y) {
        return this.pixels[this.index(x, y)];
    }

    public void setPixel(int x, int y, int argb) {
        this.pixels[this.index(x, y)] = argb;
    }

    public void setPixelABGR(int x, int y, int abgr) {
        int argb = (abgr & 0xFF00FF00) | (abgr & 0xFF) << 16 | (abgr >> 16 & 0xFF);
        this.setPixel(x, y, argb);
    }

    public void writeToFile(File file) throws IOException {
        this.writeToFile(file.toPath());
    }

    public void writeToFile(Path path) throws IOException {
        BufferedImage img = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, this.width, this.height, this.pixels, 0, this.width);
        ImageIO.write(img, "png", path.toFile());
    }

    @Override
    public void close() {
        this.pixels = null;
    }
}
