/*
 * Declares the server config values for webcam quality, fps cap, byte budget and relay radius, and
 * builds the spec from them. effectiveMaxFps combines quality with the fps setting. onReload
 * pushes the refreshed policy to connected players when this spec's file is reloaded.
 */
package com.example.camerafigsmod;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class ServerConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.IntValue QUALITY = BUILDER
            .comment("Webcam quality: 0=160x120, 1=240x180, 2=320x240. The quality command saves this value.")
            .defineInRange("quality", 0, 0, 2);

    /**
     * Read through effectiveMaxFps rather than directly wherever the limiter or the client policy
     * needs it.
     */
    public static final ModConfigSpec.IntValue MAX_FPS = BUILDER
            .comment("Maximum accepted frames per second per player; quality 0 additionally caps this at 10.")
            .defineInRange("maxFps", 15, 1, 30);

    /**
     * Used as both the refill rate and the capacity of each sender's byte bucket; the default is
     * 256 KiB and the allowed range is 30 KiB to 2 MiB.
     */
    public static final ModConfigSpec.IntValue MAX_BYTES_PER_SECOND = BUILDER
            .comment("Compressed bytes per second per player, with up to one second of burst capacity.")
            .defineInRange("maxBytesPerSecond", 256 * 1024, 30 * 1024, 2 * 1024 * 1024);

    /**
     * Compared as a squared distance in ServerRelay.canReceive.
     */
    public static final ModConfigSpec.DoubleValue RADIUS = BUILDER
            .comment("Recipients must be in the same dimension and within this distance in blocks.")
            .defineInRange("radius", 50.0D, 1.0D, 50.0D);

    public static final ModConfigSpec SPEC = BUILDER.build();

    private ServerConfig() {
    }

    /**
     * With quality 0 and maxFps 15 this gives 10; with quality 1 and maxFps 15 it gives 15.
     */
    public static int effectiveMaxFps() {
        return QUALITY.get() == 0 ? Math.min(10, MAX_FPS.get()) : MAX_FPS.get();
    }

    public static void onReload(ModConfigEvent.Reloading event) {
        // Reload events for other mod configs are ignored.
        if (event.getConfig().getSpec() != SPEC) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // execute moves the broadcast onto the server thread, where SENDERS, a plain HashMap, is
        // otherwise accessed.
        if (server != null) server.execute(() -> ServerRelay.broadcastPolicy(server));
    }
}
