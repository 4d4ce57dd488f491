/*
 * Relays each sender's webcam frames to nearby qualifying viewers and tells viewers to stop when
 * they stop qualifying. SENDERS maps a sender UUID to its limiters, current viewer set and
 * activity state, and is used without locking, so every entry point must run on the server thread,
 * as ModNetworking's queued work, the command and config reload do. receiveFrame recomputes
 * viewers on each accepted frame, while the tick, tracking, dimension, logout and shutdown
 * handlers prune viewers and end streams between frames.
 */
package com.example.camerafigsmod;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Authoritative per-sender relay and conservative interest management. */
@EventBusSubscriber(modid = CameraFIGSMod.MODID)
public final class ServerRelay {
    /**
     * Three seconds without an accepted frame ends an active stream.
     */
    private static final long STREAM_TIMEOUT_NANOS = 3_000_000_000L;
    private static final Map<UUID, SenderState> SENDERS = new HashMap<>();
    /**
     * Counts ticks so the cleanup sweep runs only every tenth server tick.
     */
    private static int cleanupTicks;

    private ServerRelay() {
    }

    /**
     * Per-sender state that stays in SENDERS after a stream stops, and is removed only on logout,
     * in the tick sweep or at shutdown.
     */
    private static final class SenderState {
        /**
         * Not final, because broadcastPolicy swaps in a fresh limiter built from the current
         * config.
         */
        FrameRateLimiter frames = newFrameLimiter();
        final FrameRateLimiter stops = new FrameRateLimiter(2, 64L, 2);
        /**
         * UUIDs that were sent this sender's most recent accepted frame; each one is owed a stop
         * packet when it leaves the set.
         */
        final Set<UUID> viewers = new HashSet<>();
        long lastFrame;
        boolean active;
    }

    /**
     * Reads the config only at creation, so later fps or byte changes reach a sender only when
     * broadcastPolicy replaces the limiter.
     */
    private static FrameRateLimiter newFrameLimiter() {
        return new FrameRateLimiter(
                ServerConfig.effectiveMaxFps(), ServerConfig.MAX_BYTES_PER_SECOND.get(), 2);
    }

    /**
     * All three channels are required, so a player missing any of them neither sends nor receives
     * video.
     */
    private static boolean supportsVideo(ServerPlayer player) {
        return player.connection.hasChannel(WebcamFramePayload.TYPE)
                && player.connection.hasChannel(WebcamStopPayload.TYPE)
                && player.connection.hasChannel(WebcamQualityPayload.TYPE);
    }

    /**
     * Checks run from cheapest to most costly; the distance test compares squares, so a radius of
     * 50 allows a squared distance up to 2500.
     */
    private static boolean canReceive(ServerPlayer sender, ServerPlayer viewer) {
        double radius = ServerConfig.RADIUS.get();
        return sender != viewer
                && sender.level() == viewer.level()
                && sender.distanceToSqr(viewer) <= radius * radius
                // The sender must be visible to the viewer.
                && sender.broadcastToPlayer(viewer)
                // The viewer must be tracking the sender's chunk.
                && viewer.getChunkTrackingView().contains(sender.chunkPosition())
                && supportsVideo(viewer);
    }

    public static void receiveFrame(ServerPlayer sender, WebcamFramePayload payload) {
        if (!supportsVideo(sender)) return;
        byte[] jpeg = payload.imageData();
        // Empty or oversized frames are rejected before they can touch the limiter.
        if (jpeg == null || jpeg.length == 0 || jpeg.length > FrameCodec.MAX_FRAME_BYTES) return;
        SenderState state = SENDERS.computeIfAbsent(sender.getUUID(), ignored -> new SenderState());
        long now = System.nanoTime();
        // tryAcquire runs first, so a frame that then fails the size check has still spent its
        // tokens.
        if (!state.frames.tryAcquire(jpeg.length, now)
                || !matchesQuality(jpeg, payload.circleShape())) {
            return;
        }
        // lastFrame feeds the timeout check in onServerTick.
        state.lastFrame = now;
        state.active = true;

        Set<UUID> nextViewers = new HashSet<>();
        // The outbound copy carries the sender's own UUID, so a client-supplied playerId is never
        // relayed.
        WebcamFramePayload outbound =
                new WebcamFramePayload(sender.getUUID(), jpeg, payload.circleShape());
        var server = sender.serverLevel().getServer();
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            if (canReceive(sender, viewer)) {
                nextViewers.add(viewer.getUUID());
                PacketDistributor.sendToPlayer(viewer, outbound);
            }
        }

        // Send a stop to players who were receiving this stream but no longer qualify.
        for (UUID oldViewer : state.viewers) {
            // Players who got earlier frames but did not qualify this time get a stop packet, so
            // their view does not freeze on the last image.
            if (!nextViewers.contains(oldViewer)) sendStop(server, oldViewer, sender.getUUID());
        }
        state.viewers.clear();
        // The set is replaced wholesale, so it always matches exactly the recipients of the latest
        // frame.
        state.viewers.addAll(nextViewers);
    }

    /**
     * Allows frames no larger than the quality's size; a circle frame must be square, so at
     * quality 1 the limit is 180x180 instead of 240x180. A header that cannot be parsed rejects
     * the frame.
     */
    private static boolean matchesQuality(byte[] jpeg, boolean circle) {
        try {
            FrameCodec.Dimensions size = FrameCodec.dimensions(jpeg);
            int quality = ServerConfig.QUALITY.get();
            int height = switch (quality) {
                case 0 -> 120;
                case 1 -> 180;
                default -> 240;
            };
            int width = circle ? height : switch (quality) {
                case 0 -> 160;
                case 1 -> 240;
                default -> 320;
            };
            return size.width() <= width && size.height() <= height;
        } catch (IOException ignored) {
            return false;
        }
    }

    public static void receiveStop(ServerPlayer sender) {
        if (!supportsVideo(sender)) return;
        SenderState state = SENDERS.get(sender.getUUID());
        // A stop from a player who never sent an accepted frame does nothing; stops are otherwise
        // limited to a burst of two, refilled at two per second.
        if (state == null || !state.stops.tryAcquire(1, System.nanoTime())) return;
        stopStream(sender.serverLevel().getServer(), sender.getUUID(), state);
    }

    private static void sendStop(MinecraftServer server, UUID viewerId, UUID senderId) {
        ServerPlayer viewer = server.getPlayerList().getPlayer(viewerId);
        // Offline viewers and viewers without the stop channel are skipped without error.
        if (viewer != null && viewer.connection.hasChannel(WebcamStopPayload.TYPE)) {
            PacketDistributor.sendToPlayer(viewer, new WebcamStopPayload(senderId));
        }
    }

    /**
     * Leaves the SenderState in the map and clears active, so the timeout check does not fire
     * again until the next accepted frame.
     */
    private static void stopStream(MinecraftServer server, UUID senderId, SenderState state) {
        for (UUID viewer : state.viewers) sendStop(server, viewer, senderId);
        state.viewers.clear();
        state.active = false;
    }

    public static void sendPolicy(ServerPlayer player) {
        if (player.connection.hasChannel(WebcamQualityPayload.TYPE)) {
            PacketDistributor.sendToPlayer(player, new WebcamQualityPayload(
                    ServerConfig.QUALITY.get(),
                    ServerConfig.effectiveMaxFps(),
                    ServerConfig.RADIUS.get()));
        }
    }

    /**
     * Replacing each limiter also refills it, so a sender gets a full burst right after a policy
     * change.
     */
    public static void broadcastPolicy(MinecraftServer server) {
        for (SenderState state : SENDERS.values()) state.frames = newFrameLimiter();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendPolicy(player);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Each new player learns the current quality, fps cap and radius at login.
        if (event.getEntity() instanceof ServerPlayer player) sendPolicy(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Closing the connection's budget first makes any packet still arriving on the network
        // thread be refused.
        ModNetworking.removeConnection(player.connection.getConnection());

        SenderState senderState = SENDERS.remove(player.getUUID());
        if (senderState != null) {
            stopStream(player.serverLevel().getServer(), player.getUUID(), senderState);
        }
        // The departing player is only removed from other senders' viewer sets, since stop packets
        // cannot reach it.
        for (SenderState state : SENDERS.values()) {
            state.viewers.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.StopTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)
                || !(event.getTarget() instanceof ServerPlayer sender)) return;
        SenderState state = SENDERS.get(sender.getUUID());
        // A stop is sent only if the viewer was actually in the set, which avoids duplicate stops
        // after the sweep has already removed it.
        if (state != null && state.viewers.remove(viewer.getUUID())) {
            sendStop(viewer.serverLevel().getServer(), viewer.getUUID(), sender.getUUID());
        }
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SenderState sender = SENDERS.get(player.getUUID());
        // Changing dimension breaks the same-level rule, so the player's own stream ends and it is
        // dropped from other senders' viewer sets.
        if (sender != null) stopStream(player.serverLevel().getServer(), player.getUUID(), sender);
        for (SenderState state : SENDERS.values()) state.viewers.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (++cleanupTicks < 10) return;
        cleanupTicks = 0;
        var server = event.getServer();
        long now = System.nanoTime();

        Iterator<Map.Entry<UUID, SenderState>> senders = SENDERS.entrySet().iterator();
        while (senders.hasNext()) {
            var entry = senders.next();
            SenderState state = entry.getValue();
            ServerPlayer sender = server.getPlayerList().getPlayer(entry.getKey());
            // Entries whose sender is no longer online are stopped and removed together.
            if (sender == null) {
                stopStream(server, entry.getKey(), state);
                senders.remove();
                continue;
            }
            // Stop streams that have not delivered a frame within the timeout.
            if (state.active && now - state.lastFrame >= STREAM_TIMEOUT_NANOS) {
                // stopStream has already emptied the viewer set, so the viewer recheck below would
                // have nothing to do.
                stopStream(server, entry.getKey(), state);
                continue;
            }
            // Viewers are rechecked between frames, so someone who walks out of range is stopped
            // even while the sender is idle but not yet timed out.
            state.viewers.removeIf(viewerId -> {
                ServerPlayer viewer = server.getPlayerList().getPlayer(viewerId);
                if (viewer != null && canReceive(sender, viewer)) return false;
                sendStop(server, viewerId, entry.getKey());
                return true;
            });
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (var entry : SENDERS.entrySet()) {
            // Every remaining viewer is told to stop before the state is discarded.
            stopStream(event.getServer(), entry.getKey(), entry.getValue());
        }
        SENDERS.clear();
        // Also closes every inbound budget, so network-thread packets that arrive during shutdown
        // are refused.
        ModNetworking.clearServerConnections();
        // Resetting the counter gives the next server start a full ten-tick interval before the
        // first sweep.
        cleanupTicks = 0;
    }
}
