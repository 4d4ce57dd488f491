// Stand-in for Minecraft's Font: text widths, here 6 pixels a character.
package net.minecraft.client.gui;

public class Font {
    private static final int CHAR_WIDTH = 6;

    public int width(String text) {
        return text.length() * CHAR_WIDTH;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), maxWidth / CHAR_WIDTH));
    }
}
