/*
 * Client-only wiring: registers the mod's config screen factory, adds listeners for client setup
 * and key mapping registration on the mod bus, and a client tick listener on the game bus.
 * Preferences are loaded during client setup from the game directory's config folder.
 */
package com.example.camerafigsmod;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientSetup {

    private ClientSetup() {}

    public static void init(IEventBus modEventBus, ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (mod, parent) -> new WebcamConfigScreen(parent));

        // Register event listeners before FMLClientSetupEvent can fire.
        modEventBus.addListener(ClientSetup::onClientSetup);
        modEventBus.addListener(ModKeyHandler::onRegisterKeyMappings);
        NeoForge.EVENT_BUS.addListener(ModKeyHandler::onClientTick);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the load to the main thread instead of the parallel setup dispatch.
        event.enqueueWork(() -> {
            ClientSettings.load(Minecraft.getInstance().gameDirectory.toPath().resolve("config"));
        });
    }
}
