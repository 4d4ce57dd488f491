// Stand-in for NeoForge's ICommonPacketListener: a side's packet listener, over one Connection.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface ICommonPacketListener {
    Connection getConnection();

    default boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return getConnection().hasChannel(type);
    }
}
