// Stand-in for Minecraft's DynamicTexture: a texture whose pixels the client replaces and uploads.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    private NativeImage pixels;
    /** (host) How many times the pixels were uploaded. */
    public int uploads;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        upload();
    }

    /** (host) The current pixels. */
    public NativeImage getPixels() {
        return pixels;
    }

    public void setPixels(NativeImage pixels) {
        if (this.pixels != pixels) this.pixels.close();
        this.pixels = pixels;
    }

    public void upload() {
        uploads++;
    }

    public void close() {
        pixels.close();
    }
}
