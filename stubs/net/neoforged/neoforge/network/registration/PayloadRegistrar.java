// Stand-in for NeoForge's PayloadRegistrar: records each payload's codec, handler and thread for Connection.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Lacks playToServer, versioned and the configuration-phase methods that NeoForge's registrar has.
 */
public class PayloadRegistrar {
    /** (host) One registered channel. */
    public record Registration(String version, boolean optional, HandlerThread thread, boolean serverbound,
            StreamCodec<? super ByteBuf, ?> codec, IPayloadHandler<?> handler) {
    }

    /** (host) Every channel registered in this game process, by id. */
    public static final Map<ResourceLocation, Registration> REGISTERED = new ConcurrentHashMap<>();

    private final String version;
    private final boolean optional;
    private final HandlerThread thread;

    public PayloadRegistrar(String version) {
        this(version, false, HandlerThread.MAIN);
    }

    private PayloadRegistrar(String version, boolean optional, HandlerThread thread) {
        this.version = version;
        this.optional = optional;
        this.thread = thread;
    }

    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true, thread);
    }

    public PayloadRegistrar executesOn(HandlerThread thread) {
        return new PayloadRegistrar(version, optional, thread);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(
            CustomPacketPayload.Type<T> type, StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
        return register(type, codec, handler, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
        return register(type, codec, handler, false);
    }

    private PayloadRegistrar register(CustomPacketPayload.Type<?> type, StreamCodec<? super ByteBuf, ?> codec,
            IPayloadHandler<?> handler, boolean serverbound) {
        if (REGISTERED.putIfAbsent(type.id(), new Registration(version, optional, thread, serverbound, codec, handler)) != null) {
            throw new IllegalStateException("Channel registered twice: " + type.id());
        }
        return this;
    }
}
