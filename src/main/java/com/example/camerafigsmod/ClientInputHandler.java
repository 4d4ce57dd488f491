/*
 * Per-tick key polling: every queued stop-webcam press calls WebcamManager.stop, while repeated
 * config-key presses collapse into one screen open, done only with a player present and no screen
 * already showing.
 */
package com.example.camerafigsmod;

import net.minecraft.client.Minecraft;

/**
 * Client input dispatcher for camera shortcuts.
 */
public final class ClientInputHandler {

    private ClientInputHandler() {}

    public static void handleKeyInput() {
        Minecraft mc = Minecraft.getInstance();

        while (ModKeyHandler.KEY_STOP_WEBCAM.consumeClick()) {
            WebcamManager.stop();
        }

        boolean shouldOpenConfig = false;
        while (ModKeyHandler.KEY_OPEN_WEBCAM_CONFIG.consumeClick()) {
            shouldOpenConfig = true;
        }
        if (shouldOpenConfig && mc.player != null && mc.screen == null) {
            mc.setScreen(new WebcamConfigScreen());
        }
    }
}
