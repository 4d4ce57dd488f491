/*
 * Registers the three payload types and routes them. Frame and stop payloads are handled on the
 * network thread. On the server they pass a per-connection InboundPacketBudget and JPEG
 * validation, and are then queued to the main thread for ServerRelay. On the client they go
 * straight to ClientNetworking. Budget entries appear on a connection's first packet and leave
 * only through removeConnection or clearServerConnections, both of which close them.
 */
package com.example.camerafigsmod;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Packet registration and thread-specific handlers. */
public final class ModNetworking {
    /**
     * Concurrent map because server-side entries are created here on network threads and removed
     * by ServerRelay on the server thread.
     */
    private static final ConcurrentHashMap<Connection, InboundPacketBudget> INBOUND =
            new ConcurrentHashMap<>();

    private ModNetworking() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Optional registration lets peers without these channels still connect, which is why
        // ServerRelay checks hasChannel before sending anything.
        PayloadRegistrar registrar = event.registrar("2").optional();
        PayloadRegistrar networkRegistrar = registrar.executesOn(HandlerThread.NETWORK);
        networkRegistrar.playBidirectional(
            WebcamFramePayload.TYPE,
            WebcamFramePayload.STREAM_CODEC,
            (payload, context) -> {
                // The same payload type travels both ways, so a server player in the context marks
                // an upload and anything else is a relayed frame arriving at the client.
                if (context.player() instanceof ServerPlayer serverPlayer) {
                    enqueueServer(context, serverPlayer, payload);
                } else {
                    ClientNetworking.receive(context, payload.playerId(), payload.imageData(), payload.circleShape());
                }
            });
        networkRegistrar.playBidirectional(
            WebcamStopPayload.TYPE,
            WebcamStopPayload.STREAM_CODEC,
            (payload, context) -> {
                if (context.player() instanceof ServerPlayer serverPlayer) {
                    // The server ignores the payload's playerId and acts on the connection's own
                    // player, so a client can only stop its own stream; null marks the packet as a
                    // stop.
                    enqueueServer(context, serverPlayer, null);
                } else {
                    ClientNetworking.receive(context, payload.playerId(), null, false);
                }
            });
        // Registered on the base registrar, so the quality policy keeps that registrar's default
        // handler thread instead of the network thread.
        registrar.playToClient(
            WebcamQualityPayload.TYPE,
            WebcamQualityPayload.STREAM_CODEC,
            (payload, context) -> ClientNetworking.applyPolicy(context, payload));
    }

    private static void enqueueServer(
            IPayloadContext context,
            ServerPlayer sender,
            WebcamFramePayload frame) {
        Connection connection = context.listener().getConnection();
        if (!connection.isConnected()) return;
        boolean isFrame = frame != null;
        // Each stop counts as one byte against the stop limiter's 64-byte allowance.
        int bytes = isFrame ? frame.imageData().length : 1;
        InboundPacketBudget budget = INBOUND.computeIfAbsent(connection, ignored -> new InboundPacketBudget());
        // A refused packet is dropped without complete(), because tryBegin did not increment
        // pending.
        if (!budget.tryBegin(isFrame, bytes, System.nanoTime())) return;
        // Validation runs after admission, so a malformed JPEG still spends rate tokens but gives
        // back its pending slot.
        if (isFrame && !FrameCodec.isValidJpeg(frame.imageData())) {
            budget.complete();
            return;
        }
        // whenComplete releases the slot however the queued work ends, and the catch releases it
        // if enqueueWork itself throws, so pending cannot drift toward the cap of four.
        try {
            context
                .enqueueWork(() -> {
                    // Queued work can run after logout or player replacement, so it is dropped
                    // unless the player list still maps this UUID to this exact instance.
                    if (sender.serverLevel().getServer().getPlayerList().getPlayer(sender.getUUID()) != sender) {
                        return;
                    }
                    if (isFrame) ServerRelay.receiveFrame(sender, frame);
                    else ServerRelay.receiveStop(sender);
                })
                .whenComplete((ignored, ignoredError) -> budget.complete());
        } catch (RuntimeException exception) {
            budget.complete();
            throw exception;
        }
    }

    /**
     * Closing the removed budget makes any tryBegin still holding a reference to it return false.
     */
    public static void removeConnection(Connection connection) {
        InboundPacketBudget budget = INBOUND.remove(connection);
        if (budget != null) budget.close();
    }

    /**
     * Called on server shutdown; closes every budget before the map is emptied.
     */
    public static void clearServerConnections() {
        INBOUND.values().forEach(InboundPacketBudget::close);
        INBOUND.clear();
    }

    public static boolean canSendFrames() {
        return ClientNetworking.canSendFrames();
    }
}
