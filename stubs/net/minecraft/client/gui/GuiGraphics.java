// Stand-in for Minecraft's GuiGraphics: keeps the text and pictures drawn in one frame so they can be read.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    /** (host) A texture drawn at a place and size. */
    public record Blit(ResourceLocation texture, int x, int y, int width, int height) {
    }

    /** (host) What was drawn, in order. */
    public final List<String> texts = new ArrayList<>();
    public final List<Blit> blits = new ArrayList<>();
    private final int width;
    private final int height;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        texts.add(text);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        blits.add(new Blit(texture, x, y, width, height));
    }
}
