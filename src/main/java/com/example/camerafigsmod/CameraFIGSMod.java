/*
 * Mod entry point: registers the server-side config spec, adds networking registration and config
 * reload as mod-bus listeners, and starts the client wiring only on the client distribution.
 */
package com.example.camerafigsmod;

import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod(CameraFIGSMod.MODID)
public class CameraFIGSMod {

    public static final String MODID = "camerafigsmod";

    public static final Logger LOGGER = LogUtils.getLogger();

    public CameraFIGSMod(ModContainer container, IEventBus modEventBus) {
        container.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC);

        modEventBus.addListener(ModNetworking::register);
        modEventBus.addListener(ServerConfig::onReload);

        // ClientSetup.init touches client-only classes such as screens and key mappings, so it is
        // reached only when the physical side is the client.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientSetup.init(modEventBus, container);
        }
    }
}
