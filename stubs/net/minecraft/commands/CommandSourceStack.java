// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the console) and at what level.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        tell(message.get());
    }

    public void sendFailure(Component message) {
        tell(message);
    }

    /** A player reads it in chat; the console's answer goes to the server log. */
    private void tell(Component message) {
        if (player != null) player.displayClientMessage(message, false);
        else System.out.println("[Server] " + message.getString());
    }
}
