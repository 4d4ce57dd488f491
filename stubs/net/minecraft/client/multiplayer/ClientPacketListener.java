// Stand-in for Minecraft's ClientPacketListener: the client's listener on its connection to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;

public class ClientPacketListener implements ICommonPacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }
}
