// Stand-in for Minecraft's CommonComponents: the game's shared texts, here with the game's English as fallback.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component GUI_DONE = Component.translatableWithFallback("gui.done", "Done");

    private CommonComponents() {
    }
}
