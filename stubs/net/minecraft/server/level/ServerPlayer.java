// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection and what it tracks.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    /** (host) Spectators are seen only by spectators. */
    public boolean spectator;
    /** (host) 0 for a player, 2 and up for an operator. */
    public int permissionLevel;
    /** (host) The players whose entity this player's client tracks. */
    public final Set<ServerPlayer> tracking = new HashSet<>();

    public ServerPlayer(String name, UUID uuid, ServerLevel level, Connection connection) {
        super(name, uuid, level);
        this.connection = new ServerGamePacketListenerImpl(this, connection);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public ChunkTrackingView getChunkTrackingView() {
        return new ChunkTrackingView(chunkPosition(), serverLevel().getServer().viewDistance);
    }

    public boolean broadcastToPlayer(ServerPlayer viewer) {
        return !spectator || viewer.spectator;
    }

    /** (host) The payloads of a type that this player's client received, in order. */
    public <T> List<T> clientReceived(Class<T> type) {
        return connection.getConnection().peer().received.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** (host) Sends a payload from this player's client to the server. */
    public void clientSend(CustomPacketPayload payload) {
        connection.getConnection().peer().send(payload);
    }

    /** (host) A command source acting as this player. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(serverLevel().getServer(), this, permissionLevel);
    }
}
