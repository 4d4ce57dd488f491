// Stand-in for Minecraft's Connection: one end of a link between a client and the server. A payload crosses it
// through its registered StreamCodec (encoded to a ByteBuf and decoded) and reaches the registered handler on the
// other end; an end whose game has no mod loaded (a remote client) only keeps what it received.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class Connection {
    /** (host) Every payload that reached this end, decoded. */
    public final List<CustomPacketPayload> received = new CopyOnWriteArrayList<>();
    /** (host) Set where this end runs the mod: the server's end, the local client's end. */
    public IPayloadContext context;
    private final boolean modded;
    private final boolean server;
    private Connection peer;
    private volatile boolean connected = true;

    /** (host) An end on the server's side or a client's side; modded when the mod is loaded there. */
    public Connection(boolean server, boolean modded) {
        this.server = server;
        this.modded = modded;
    }

    /** (host) Joins a client's end and the server's end. */
    public static void link(Connection client, Connection server) {
        client.peer = server;
        server.peer = client;
    }

    /** (host) The other end. */
    public Connection peer() {
        return peer;
    }

    public boolean isConnected() {
        return connected;
    }

    /** (host) Closes both ends. */
    public void disconnect() {
        connected = false;
        peer.connected = false;
    }

    /** True where both ends registered the channel. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return modded && peer.modded && PayloadRegistrar.REGISTERED.containsKey(type.id());
    }

    /** (host) Sends a payload to the other end; a closed connection drops it. */
    @SuppressWarnings("unchecked")
    public void send(CustomPacketPayload payload) {
        PayloadRegistrar.Registration channel = PayloadRegistrar.REGISTERED.get(payload.type().id());
        if (!hasChannel(payload.type()) || (!server && !channel.serverbound())) {
            throw new IllegalStateException("No channel " + payload.type().id() + " towards this side");
        }
        if (!connected) return;
        var codec = (StreamCodec<ByteBuf, CustomPacketPayload>) channel.codec();
        ByteBuf buffer = Unpooled.buffer();
        codec.encode(buffer, payload);
        CustomPacketPayload decoded = codec.decode(buffer);
        buffer.release();
        peer.received.add(decoded);
        IPayloadContext target = peer.context;
        if (target == null) return;
        var handler = (IPayloadHandler<CustomPacketPayload>) channel.handler();
        if (channel.thread() == HandlerThread.MAIN) {
            target.enqueueWork(() -> handler.handle(decoded, target));
        } else {
            handler.handle(decoded, target);
        }
    }
}
