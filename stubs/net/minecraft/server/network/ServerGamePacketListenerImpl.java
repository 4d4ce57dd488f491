// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server's listener for one player's connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;

/**
 * Only holds the player and connection; Minecraft's listener also handles incoming game packets.
 */
public class ServerGamePacketListenerImpl implements ICommonPacketListener {
    public final ServerPlayer player;
    private final Connection connection;

    public ServerGamePacketListenerImpl(ServerPlayer player, Connection connection) {
        this.player = player;
        this.connection = connection;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }
}
