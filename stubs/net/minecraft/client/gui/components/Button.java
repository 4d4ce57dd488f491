// Stand-in for Minecraft's Button: a labelled widget that runs its action when pressed while active.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button {
    public boolean active = true;
    private Component message;
    private final OnPress onPress;
    private final Tooltip tooltip;
    private final int x;
    private final int y;
    private final int width;

    private Button(Builder builder) {
        this.message = builder.message;
        this.onPress = builder.onPress;
        this.tooltip = builder.tooltip;
        this.x = builder.x;
        this.y = builder.y;
        this.width = builder.width;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    /** (host) A click on the button. */
    public void onPress() {
        // This stub checks active itself; Minecraft's Button.onPress runs the action without that
        // check and leaves it to mouse and key handling.
        if (active) onPress.onPress(this);
    }

    public void render(GuiGraphics graphics, Font font) {
        graphics.drawCenteredString(font, message, x + width / 2, y + 6, active ? 0xFFFFFF : 0xA0A0A0);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x;
        private int y;
        private int width = 150;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /**
         * The height argument is ignored, since this stub keeps no height.
         */
        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            return this;
        }

        public Builder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Button build() {
            return new Button(this);
        }
    }
}
