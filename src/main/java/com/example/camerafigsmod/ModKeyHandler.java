/*
 * Declares the mod's two client key mappings, registers them, and polls input once per client tick
 * through ClientInputHandler.
 */
package com.example.camerafigsmod;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public final class ModKeyHandler {
    /**
     * IN_GAME means this mapping only triggers while no screen is open.
     */
    public static final KeyMapping KEY_OPEN_WEBCAM_CONFIG = new KeyMapping(
            "key.camerafigsmod.open_webcam_menu",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            39,
            "key.categories.camerafigsmod");

    /**
     * UNIVERSAL lets the stop key work in any context, including while a screen is open.
     */
    public static final KeyMapping KEY_STOP_WEBCAM = new KeyMapping(
            "key.camerafigsmod.stop_webcam",
            KeyConflictContext.UNIVERSAL,
            InputConstants.Type.KEYSYM,
            -1,
            "key.categories.camerafigsmod");

    private ModKeyHandler() {
    }

    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(KEY_OPEN_WEBCAM_CONFIG);
        event.register(KEY_STOP_WEBCAM);
    }

    /**
     * Runs after each client tick and leaves all key checks to ClientInputHandler.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientInputHandler.handleKeyInput();
    }
}
