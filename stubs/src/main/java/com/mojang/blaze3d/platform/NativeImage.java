// Stand-in for an image in memory (Minecraft 1.21.1, Mojang names): its pixels, as ARGB, written out as a PNG file.
// It holds no native memory, so closing it frees nothing. Not Minecraft's code.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final BufferedImage pixels;

    /** A transparent image of this size. */
    public NativeImage(int width, int height) {
        pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public void writeToFile(Path file) throws IOException {
        ImageIO.write(pixels, "png", file.toFile());
    }

    @Override
    public void close() {
    }
}
