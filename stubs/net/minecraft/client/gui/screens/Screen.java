// Stand-in for Minecraft's Screen: a titled screen with widgets, opened by Minecraft.setScreen.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    protected final Component title;
    /** (host) The widgets, in the order they were added. */
    public final List<Button> renderables = new ArrayList<>();
    /** (host) The tooltip asked for in the last frame. */
    public Component tooltip;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        renderables.clear();
        init();
    }

    protected void init() {
    }

    public void tick() {
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        tooltip = null;
        // Draws the widgets alone; Minecraft's Screen.render draws the background before them.
        renderables.forEach(widget -> widget.render(graphics, font));
    }

    protected <T extends Button> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return widget;
    }

    public void setTooltipForNextRenderPass(Component tooltip) {
        // Only stored for the host to read; Minecraft draws this tooltip after the screen renders.
        this.tooltip = tooltip;
    }
}
