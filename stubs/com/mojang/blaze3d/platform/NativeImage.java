// Stand-in for Mojang's NativeImage: a picture's pixels (ABGR ints) kept in memory until closed.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        // Unchecked here: an x past the width wraps to the next row; Minecraft's NativeImage
        // throws instead.
        pixels()[y * width + x] = abgr;
    }

    /** (host) Reads a pixel. */
    public int getPixelRGBA(int x, int y) {
        return pixels()[y * width + x];
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated");
        return pixels;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
