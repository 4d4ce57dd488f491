/*
 * Registers the operator-only command "camerafigsmod quality <0-2>". It stores the chosen webcam
 * quality in the server config, writes the config file, pushes the new policy to every player and
 * reports the result to the caller.
 */
package com.example.camerafigsmod;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = CameraFIGSMod.MODID)
public final class ModCommands {
    private ModCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("camerafigsmod")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("quality")
                        .then(Commands.argument("level", IntegerArgumentType.integer(0, 2))
                                .executes(context -> {
                                    int level = IntegerArgumentType.getInteger(context, "level");
                                    // The argument type already limits the level to 0 to 2, which
                                    // matches the config's own allowed range.
                                    ServerConfig.QUALITY.set(level);
                                    ServerConfig.SPEC.save();
                                    // broadcastPolicy also rebuilds every sender's frame limiter,
                                    // so a new fps cap (for example 10 at quality 0) applies at
                                    // once rather than waiting for a reload.
                                    ServerRelay.broadcastPolicy(context.getSource().getServer());
                                    // Passing true also shows the confirmation to other operators,
                                    // not just the caller.
                                    context.getSource().sendSuccess(
                                            () -> Component.translatableWithFallback(
                                                    "message.camerafigsmod.quality_saved",
                                                    "CameraFIGSmod: webcam quality saved: %s (0=low, 1=medium, 2=high)",
                                                    level),
                                            true);
                                    // Returning 1 reports one successful execution to Brigadier.
                                    return 1;
                                }))));
    }
}
