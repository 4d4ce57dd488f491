/*
 * Client-side glue for camera packets. Incoming frames and stops, where a null image means stop,
 * are coalesced in one ClientFrameInbox per Connection and applied to WebcamManager from work
 * queued with enqueueWork. drain and applyPolicy both check that the connection they came from is
 * still the active one, so work queued before a reconnect is dropped.
 */
package com.example.camerafigsmod;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.neoforged.neoforge.network.handling.IPayloadContext;

final class ClientNetworking {

    /**
     * Weak keys let an inbox be released along with its Connection; WeakHashMap is not
     * thread-safe, hence the synchronized block around lookups.
     */
    private static final Map<Connection, ClientFrameInbox> INBOXES = new WeakHashMap<>();

    private ClientNetworking() {}

    /**
     * Sending is allowed only when the server has registered both the frame and the stop channel.
     */
    static boolean canSendFrames() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null
                && connection.hasChannel(WebcamFramePayload.TYPE)
                && connection.hasChannel(WebcamStopPayload.TYPE);
    }

    static void receive(IPayloadContext context, UUID sender, byte[] imageData, boolean circle) {
        Connection connection = context.listener().getConnection();
        ClientFrameInbox inbox;
        synchronized (INBOXES) {
            inbox = INBOXES.computeIfAbsent(connection, ignored -> new ClientFrameInbox());
        }
        // Frames from one sender coalesce; only one drain is queued at a time.
        if (inbox.offer(sender, imageData, circle)) {
            // enqueueWork runs drain later on the main thread; an offer that returns false relies
            // on the drain that is already queued.
            context.enqueueWork(() -> drain(connection, inbox));
        }
    }

    private static void drain(Connection expectedConnection, ClientFrameInbox inbox) {
        Map<UUID, ClientFrameInbox.Update> updates = inbox.drain();
        // Late work from a previous connection is dropped.
        ClientPacketListener current = Minecraft.getInstance().getConnection();
        if (current == null || current.getConnection() != expectedConnection) {
            return;
        }
        updates.forEach((sender, update) -> {
            if (update.isStop()) {
                WebcamManager.removeStream(sender);
            } else {
                WebcamManager.receiveFrame(sender, update.imageData(), update.circle());
            }
        });
    }

    static void applyPolicy(IPayloadContext context, WebcamQualityPayload policy) {
        ClientPacketListener current = Minecraft.getInstance().getConnection();
        if (current == null || current.getConnection() != context.listener().getConnection()) {
            return;
        }
        WebcamManager.applyServerPolicy(policy.level(), policy.maxFps(), policy.radius());
    }
}
