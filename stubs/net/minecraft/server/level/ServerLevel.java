// Stand-in for Minecraft's ServerLevel: one dimension of a server.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    /** (host) The dimension's name, e.g. overworld. */
    public final String name;

    public ServerLevel(MinecraftServer server, String name) {
        this.server = server;
        this.name = name;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public boolean isClientSide() {
        return false;
    }
}
