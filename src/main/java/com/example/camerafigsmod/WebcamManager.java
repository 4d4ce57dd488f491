/*
 * Captures frames from a local webcam, encodes them, shows them locally and sends them to the
 * server when another player is in range; it also decodes frames from any player into per-player
 * textures drawn as billboards above heads and as a HUD preview. Starting runs device discovery on
 * one worker and opening on the camera worker, and the webcam listener encodes frames on the
 * library's thread and hands only the newest to the client thread through OUTGOING. Incoming bytes
 * wait per player in PENDING for the single decoder thread, which leaves NativeImages in READY for
 * the tick, render or HUD handler to upload. STREAMS is touched on the client thread only, while
 * PENDING, READY and decoderScheduled are guarded by DECODE_LOCK. Lifecycle tokens and a
 * world-generation counter let late work from a superseded start, an old world or an old
 * connection be discarded.
 */
package com.example.camerafigsmod;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamEvent;
import com.github.sarxos.webcam.WebcamListener;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

/**
 * Static client-side event handlers; the single LISTENER instance is also the webcam listener
 * attached to whichever device is opened.
 */
@EventBusSubscriber(modid = CameraFIGSMod.MODID, value = Dist.CLIENT)
public final class WebcamManager implements WebcamListener {
    /**
     * One shared listener, so the removeWebcamListener call in closeCamera detaches the same
     * object that start added.
     */
    private static final WebcamManager LISTENER = new WebcamManager();
    private static final CameraLifecycle LIFECYCLE = new CameraLifecycle();
    /**
     * Caps how many player streams exist at once; frames from further players are dropped until a
     * stream is removed.
     */
    private static final int MAX_STREAMS = 64;
    /**
     * A stream that gets no frame for this long is removed in onClientTick.
     */
    private static final long STREAM_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(5);
    /**
     * Each worker is single-threaded, so opens and closes on CAMERA_WORKER run strictly one after
     * another; the threads are daemons so they do not keep the JVM alive.
     */
    private static final ExecutorService CAMERA_WORKER = worker("CameraFIGS-Camera");
    private static final ExecutorService DISCOVERY_WORKER = worker("CameraFIGS-Discovery");
    private static final ExecutorService DECODER = worker("CameraFIGS-Decoder");
    /**
     * Runs the 12-second watchdogs for start and stop; each watchdog posts its check back to the
     * client thread.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> daemon(runnable, "CameraFIGS-Timeout"));
    /**
     * True while an open attempt runs on the camera worker; CLOSE_QUEUED is true while a close
     * task is queued or running.
     */
    private static final AtomicBoolean CAMERA_OPERATION = new AtomicBoolean();
    private static final AtomicBoolean CLOSE_QUEUED = new AtomicBoolean();
    /**
     * Incremented by clearStreams; each stream's lease is created with the generation current at
     * that time, and decoding and uploading drop frames whose lease is not valid for the current
     * value.
     */
    private static final AtomicLong WORLD_GENERATION = new AtomicLong();
    /**
     * Time in nanoTime of the last accepted capture; start resets it to 0 so the first frame after
     * opening passes the rate limit.
     */
    private static final AtomicLong LAST_CAPTURE = new AtomicLong();
    private static final AtomicLong LAST_CODEC_WARNING = new AtomicLong();
    /**
     * Holds only the newest encoded frame, so a frame not yet published is replaced by a newer
     * one; OUTGOING_QUEUED keeps at most one publish task pending on the client thread.
     */
    private static final AtomicReference<EncodedFrame> OUTGOING = new AtomicReference<>();
    private static final AtomicBoolean OUTGOING_QUEUED = new AtomicBoolean();
    /**
     * Guards PENDING, READY and decoderScheduled. PENDING is keyed by player, so a newer frame
     * overwrites that player's older pending one while keeping its original insertion position.
     */
    private static final Object DECODE_LOCK = new Object();
    private static final LinkedHashMap<UUID, PendingFrame> PENDING = new LinkedHashMap<>();
    private static final Map<UUID, DecodedFrame> READY = new HashMap<>();
    /**
     * Per-player render state, read and written only on the client thread.
     */
    private static final Map<UUID, Stream> STREAMS = new HashMap<>();
    private static boolean decoderScheduled;
    private static volatile ActiveCapture activeCapture;
    private static volatile Webcam activeWebcam;
    private static volatile List<String> deviceNames = List.of();
    private static volatile boolean discovering;
    private static volatile Component discoveryStatus = Component.empty();
    private static volatile Component errorMessage = Component.empty();
    /**
     * Written only inside the synchronized discover method.
     */
    private static CompletableFuture<List<Webcam>> discoveryFuture;
    /**
     * Server policy values; disconnect puts them back to these defaults.
     */
    private static volatile int serverQuality;
    private static volatile int serverMaxFps = 30;
    private static volatile double serverRadius = 50;
    /**
     * Compared by identity in synchronizeWorld to detect a world or connection change.
     */
    private static ClientLevel currentLevel;
    private static Object currentConnection;

    private WebcamManager() {}

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    private static ExecutorService worker(String name) {
        return Executors.newSingleThreadExecutor(runnable -> daemon(runnable, name));
    }

    public static CameraLifecycle.State state() { return LIFECYCLE.state(); }

    public static boolean isRunning() { return state() == CameraLifecycle.State.RUNNING; }

    /**
     * Busy also covers an open or close still in flight on the camera worker after the lifecycle
     * has moved on.
     */
    public static boolean isBusy() {
        return CAMERA_OPERATION.get() || CLOSE_QUEUED.get()
                || state() == CameraLifecycle.State.STARTING
                || state() == CameraLifecycle.State.STOPPING;
    }

    /**
     * Outside the error state the message comes from the state name, e.g. RUNNING gives
     * camerafigsmod.state.running.
     */
    public static Component statusMessage() {
        return state() == CameraLifecycle.State.ERROR ? errorMessage
                : Component.translatable("camerafigsmod.state." + state().name().toLowerCase(Locale.ROOT));
    }

    /**
     * The smallest of the user fps, the server maximum and a quality cap (10 for quality 0,
     * otherwise 30), with a floor of 1. Example: user 60, server 30, quality 0 gives min(60,
     * min(30, 10)) = 10.
     */
    public static int effectiveFps() {
        return Math.max(1, Math.min(ClientSettings.get().fps(), Math.min(serverMaxFps, serverQuality == 0 ? 10 : 30)));
    }

    public static int qualityLevel() { return serverQuality; }

    public static double renderRadius() { return serverRadius; }

    public static List<String> availableDevices() { return deviceNames; }

    public static boolean isDiscovering() { return discovering; }

    public static Component discoveryMessage() { return discoveryStatus; }

    /**
     * synchronizeWorld runs first because a connection change resets the policy to defaults; the
     * new values are stored after that reset. Quality is clamped to 0..2, fps to 1..30 and radius
     * to 1..50, and a non-finite radius becomes 50.
     */
    public static void applyServerPolicy(int quality, int maxFps, double radius) {
        synchronizeWorld();
        serverQuality = Math.max(0, Math.min(2, quality));
        serverMaxFps = Math.max(1, Math.min(30, maxFps));
        serverRadius = Double.isFinite(radius) ? Math.max(1, Math.min(50, radius)) : 50;
    }

    public static void discoverDevices() { discover(); }

    /**
     * A scan still in progress is returned to every caller, so overlapping requests share one
     * scan; a finished future is replaced by a new scan. Failures are rethrown wrapped, so callers
     * chained with whenComplete see the error, and discovering is cleared in every case.
     */
    private static synchronized CompletableFuture<List<Webcam>> discover() {
        if (discoveryFuture != null && !discoveryFuture.isDone()) return discoveryFuture;
        discovering = true;
        discoveryStatus = Component.translatable("camerafigsmod.discovery.searching");
        discoveryFuture = CompletableFuture.supplyAsync(() -> {
            try {
                List<Webcam> cameras = List.copyOf(Webcam.getWebcams(5, TimeUnit.SECONDS));
                deviceNames = cameras.stream().map(Webcam::getName).toList();
                ClientSettings.resolveDeviceSelection(deviceNames);
                discoveryStatus = Component.translatable(cameras.isEmpty()
                        ? "camerafigsmod.discovery.empty" : "camerafigsmod.discovery.ready");
                return cameras;
            } catch (Exception | LinkageError error) {
                CameraFIGSMod.LOGGER.warn("Webcam discovery failed", error);
                discoveryStatus = Component.translatable("camerafigsmod.discovery.failed");
                throw new CompletionException(error);
            } finally {
                discovering = false;
            }
        }, DISCOVERY_WORKER);
        return discoveryFuture;
    }

    /**
     * A start or stop in progress counts as active, so toggling then stops.
     */
    public static void toggle() {
        if (isRunning() || state() == CameraLifecycle.State.STARTING
                || state() == CameraLifecycle.State.STOPPING) stop();
        else start();
    }

    /**
     * Always proceeds on the client thread. Discovery, then opening on the camera worker, then
     * completeStart back on the client thread; each step checks that its lifecycle token is still
     * current, so a stop in between makes the remaining steps give up.
     */
    public static void start() {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.isSameThread()) {
            mc.execute(WebcamManager::start);
            return;
        }
        synchronizeWorld();
        // Ignored while running or while any open, close, start or stop is still pending.
        if (isRunning() || isBusy()) return;
        // A token is still begun so that fail can record the error against it and the state shows
        // the message.
        if (mc.player == null || mc.level == null || mc.getConnection() == null) {
            long token = LIFECYCLE.begin();
            fail(token, "camerafigsmod.error.no_world");
            return;
        }

        long token = LIFECYCLE.begin();
        UUID playerId = mc.player.getUUID();
        Object connection = mc.getConnection();
        errorMessage = Component.empty();
        // Watchdog: if this start is still STARTING after 12 seconds it fails and a close is
        // queued to release any device the stalled open may hold.
        ScheduledFuture<?> timeout = TIMER.schedule(() -> mc.execute(() -> {
            if (LIFECYCLE.isCurrent(token) && state() == CameraLifecycle.State.STARTING) {
                fail(token, "camerafigsmod.error.start_timeout");
                requestClose(null);
            }
        }), 12, TimeUnit.SECONDS);
        // Every branch that abandons the start cancels the watchdog; the success path cancels it
        // in the camera task's finally block.
        discover().whenComplete((cameras, discoveryError) -> {
            if (!LIFECYCLE.isCurrent(token)) { timeout.cancel(false); return; }
            if (discoveryError != null) {
                timeout.cancel(false);
                mc.execute(() -> fail(token, "camerafigsmod.error.open_failed"));
                return;
            }
            // Claims the single open slot; if another open is still running this start fails as
            // busy instead of waiting.
            if (!CAMERA_OPERATION.compareAndSet(false, true)) {
                timeout.cancel(false);
                mc.execute(() -> fail(token, "camerafigsmod.error.busy"));
                return;
            }
            CAMERA_WORKER.execute(() -> {
                Webcam webcam = null;
                try {
                    if (!LIFECYCLE.isCurrent(token)) return;
                    // A device left from an earlier run is closed first; if that fails, the start
                    // fails and the old device stays recorded.
                    if (activeWebcam != null) {
                        if (!closeCamera(activeWebcam)) {
                            mc.execute(() -> fail(token, "camerafigsmod.error.close_failed"));
                            return;
                        }
                        activeWebcam = null;
                    }
                    String selected = ClientSettings.get().deviceName();
                    // Picks the first discovered device whose name equals the selected name
                    // exactly.
                    Webcam target = cameras.stream()
                            .filter(camera -> camera.getName().equals(selected)).findFirst().orElse(null);
                    if (target == null) {
                        String key = cameras.isEmpty()
                                ? "camerafigsmod.error.no_devices" : "camerafigsmod.error.device_missing";
                        mc.execute(() -> fail(token, key, selected));
                        return;
                    }
                    // Holds the device until it is handed over to activeWebcam; while it is
                    // non-null, the finally block closes it, which covers an exception and a token
                    // that went stale during the open.
                    webcam = target;
                    target.addWebcamListener(LISTENER);
                    if (!target.open(true)) throw new IllegalStateException("Camera did not open");
                    // Checked again because open can block; returning here leaves webcam set, so
                    // the finally block closes the device.
                    if (!LIFECYCLE.isCurrent(token)) return;
                    activeWebcam = target;
                    activeCapture = new ActiveCapture(token, playerId, connection, target);
                    webcam = null;
                    LAST_CAPTURE.set(0);
                    // If the lifecycle no longer accepts the start, for example because stop was
                    // requested meanwhile, the just-opened device is closed.
                    mc.execute(() -> {
                        if (!LIFECYCLE.completeStart(token)) requestClose(null);
                    });
                } catch (Exception | LinkageError error) {
                    CameraFIGSMod.LOGGER.warn("Could not start webcam", error);
                    mc.execute(() -> fail(token, "camerafigsmod.error.open_failed"));
                } finally {
                    // A device that cannot be closed is kept as activeWebcam so a later close
                    // attempts it again.
                    if (webcam != null && !closeCamera(webcam)) activeWebcam = webcam;
                    CAMERA_OPERATION.set(false);
                    timeout.cancel(false);
                }
            });
        });
    }

    /**
     * Only has an effect when the lifecycle accepts the failure for this token; then publishing
     * stops and any unsent frame is dropped.
     */
    private static void fail(long token, String key, Object... args) {
        if (LIFECYCLE.fail(token)) {
            errorMessage = Component.translatable(key, args);
            activeCapture = null;
            OUTGOING.set(null);
        }
    }

    public static void stop() { stopThen(null); }

    /**
     * Restarts only from RUNNING; the new start runs after the device has closed.
     */
    public static void restart() { if (isRunning()) stopThen(WebcamManager::start); }

    /**
     * Marshals to the client thread. Takes the capture before clearing it so the stop packet and
     * the restart check can use its connection, removes the local player's own stream, and queues
     * a device close guarded by a 12-second watchdog.
     */
    private static void stopThen(Runnable afterClose) {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.isSameThread()) { mc.execute(() -> stopThen(afterClose)); return; }
        // A second stop while stopping only notifies the lifecycle and does not queue another
        // close.
        if (state() == CameraLifecycle.State.STOPPING) {
            LIFECYCLE.stop();
            return;
        }
        ActiveCapture capture = activeCapture;
        long token = LIFECYCLE.stop(afterClose != null);
        activeCapture = null;
        OUTGOING.set(null);
        if (mc.player != null) {
            UUID playerId = mc.player.getUUID();
            removeStream(playerId);
            // The server is told only when the capture belonged to the connection that is still
            // active.
            if (capture != null && capture.connection() == mc.getConnection()
                    && ModNetworking.canSendFrames()) {
                PacketDistributor.sendToServer(new WebcamStopPayload(playerId));
            }
        }
        ScheduledFuture<?> timeout = TIMER.schedule(() -> mc.execute(() -> {
            if (LIFECYCLE.closeFailed(token)) errorMessage = Component.translatable("camerafigsmod.error.close_failed");
        }), 12, TimeUnit.SECONDS);
        requestClose(closed -> {
            timeout.cancel(false);
            if (!closed) {
                if (LIFECYCLE.closeFailed(token)) errorMessage = Component.translatable("camerafigsmod.error.close_failed");
                return;
            }
            // A restart runs only if this stop completed for its token, the lifecycle still holds
            // the restart request, and the client is still on the same connection the capture was
            // made on.
            boolean stopped = LIFECYCLE.completeStop(token);
            if (stopped && afterClose != null && LIFECYCLE.takeRestart(token)
                    && currentConnection != null
                    && capture != null && capture.connection() == mc.getConnection()) {
                afterClose.run();
            }
        });
    }

    /**
     * The first caller queues a close task and owns CLOSE_QUEUED until it finishes. While one is
     * queued, a caller without a callback adds nothing, and a caller with a callback queues its
     * own close attempt behind it on the same single-thread worker. Callbacks always run on the
     * client thread and receive true when no device is left open.
     */
    private static void requestClose(Consumer<Boolean> onDone) {
        if (!CLOSE_QUEUED.compareAndSet(false, true)) {
            if (onDone != null) CAMERA_WORKER.execute(() -> {
                boolean closed = activeWebcam == null || closeCamera(activeWebcam);
                if (closed) activeWebcam = null;
                Minecraft.getInstance().execute(() -> onDone.accept(closed));
            });
            return;
        }
        CAMERA_WORKER.execute(() -> {
            boolean closed = false;
            try {
                closed = activeWebcam == null || closeCamera(activeWebcam);
                if (closed) activeWebcam = null;
            } finally {
                CLOSE_QUEUED.set(false);
                if (onDone != null) {
                    boolean result = closed;
                    Minecraft.getInstance().execute(() -> onDone.accept(result));
                }
            }
        });
    }

    /**
     * Detaches the listener before closing so the device sends no further events here. Returns
     * true when the device is not open or closes, and false when close reports failure or throws.
     */
    private static boolean closeCamera(Webcam webcam) {
        webcam.removeWebcamListener(LISTENER);
        try {
            // A device disposed on unplug is no longer open but still holds its lock.
            if (!webcam.isOpen()) webcam.getLock().unlock();
            if (!webcam.isOpen() || webcam.close()) return true;
            CameraFIGSMod.LOGGER.warn("Webcam close was interrupted");
        } catch (Exception | LinkageError error) {
            CameraFIGSMod.LOGGER.warn("Could not close webcam device", error);
        }
        return false;
    }

    @Override public void webcamOpen(WebcamEvent event) {}

    @Override
    public void webcamClosed(WebcamEvent event) { handleDeviceClosed(event); }

    @Override
    public void webcamDisposed(WebcamEvent event) { handleDeviceClosed(event); }

    /**
     * Reacts only to the device of the current capture; the stop runs on the client thread and
     * only if that capture's token may still publish.
     */
    private static void handleDeviceClosed(WebcamEvent event) {
        ActiveCapture current = activeCapture;
        if (current != null && current.camera() == event.getSource()) {
            Minecraft.getInstance().execute(() -> { if (LIFECYCLE.canPublish(current.token())) stop(); });
        }
    }

    /**
     * Runs on the webcam library's thread for every captured image. The minimum interval is
     * 1,000,000,000 / effectiveFps ns, e.g. 100,000,000 ns at 10 fps; the compare-and-set lets
     * only one thread claim each slot.
     */
    @Override
    public void webcamImageObtained(WebcamEvent event) {
        ActiveCapture current = activeCapture;
        if (current == null || current.camera() != event.getSource()
                || !LIFECYCLE.canPublish(current.token())) return;
        long now = System.nanoTime();
        long previous = LAST_CAPTURE.get();
        if (now - previous < 1_000_000_000L / effectiveFps()
                || !LAST_CAPTURE.compareAndSet(previous, now)) return;
        BufferedImage image = event.getImage();
        if (image == null) return;
        ClientSettings.Snapshot settings = ClientSettings.get();
        try {
            byte[] bytes = FrameCodec.encode(image, serverQuality, settings.circle());
            // Checked again because encoding takes time and the capture may have been stopped
            // meanwhile.
            if (!LIFECYCLE.canPublish(current.token())) return;
            OUTGOING.set(new EncodedFrame(current, bytes, settings.circle()));
            scheduleOutgoing();
        } catch (Exception error) {
            codecWarning("Could not encode webcam frame", error);
        }
    }

    /**
     * Only the caller that flips the flag posts a task, so bursts of frames queue one publish
     * task.
     */
    private static void scheduleOutgoing() {
        if (OUTGOING_QUEUED.compareAndSet(false, true)) Minecraft.getInstance().execute(WebcamManager::publishOutgoing);
    }

    /**
     * The flag is cleared right after taking the frame, so a frame stored during this run either
     * schedules its own task or is caught by the recheck at the end.
     */
    private static void publishOutgoing() {
        EncodedFrame frame = OUTGOING.getAndSet(null);
        OUTGOING_QUEUED.set(false);
        Minecraft mc = Minecraft.getInstance();
        if (frame != null && LIFECYCLE.canPublish(frame.capture().token())
                && mc.player != null && mc.level != null
                && frame.capture().connection() == mc.getConnection()
                && frame.capture().playerId().equals(mc.player.getUUID())) {
            // The local player's frame goes through the same receive path as others, so the own
            // billboard and HUD preview use the decoded image.
            receiveFrame(frame.capture().playerId(), frame.bytes(), frame.circle());
            if (ModNetworking.canSendFrames()) {
                // Sent only when another player is within the radius, comparing squared distances;
                // a radius of 50 gives 2500.
                double radiusSquared = serverRadius * serverRadius;
                boolean nearbyPeer = mc.level.players().stream().anyMatch(player ->
                        player != mc.player && player.distanceToSqr(mc.player) <= radiusSquared);
                if (nearbyPeer) {
                    PacketDistributor.sendToServer(new WebcamFramePayload(frame.capture().playerId(), frame.bytes(), frame.circle()));
                }
            }
        }
        if (OUTGOING.get() != null) scheduleOutgoing();
    }

    /**
     * Marshals to the client thread. Rejects empty or oversized data, frames from other players
     * when they are hidden or beyond the radius, and players not in the level; a new stream is
     * created only under the stream cap and carries the current generation.
     */
    public static void receiveFrame(UUID playerId, byte[] bytes, boolean circle) {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.isSameThread()) { mc.execute(() -> receiveFrame(playerId, bytes, circle)); return; }
        synchronizeWorld();
        if (mc.level == null || mc.player == null || bytes == null || bytes.length == 0
                || bytes.length > FrameCodec.MAX_FRAME_BYTES) return;
        boolean own = playerId.equals(mc.player.getUUID());
        if (!own && !ClientSettings.get().showOthers()) return;
        Player source = mc.level.getPlayerByUUID(playerId);
        if (source == null || (!own && source.distanceToSqr(mc.player) > serverRadius * serverRadius)) return;
        Stream stream = STREAMS.get(playerId);
        if (stream == null) {
            if (STREAMS.size() >= MAX_STREAMS) return;
            stream = new Stream(playerId, WORLD_GENERATION.get());
            STREAMS.put(playerId, stream);
        }
        // The timestamp is refreshed here, before decoding, so a frame rejected by the decoder
        // still keeps the stream alive.
        stream.lastFrame = System.nanoTime();
        synchronized (DECODE_LOCK) {
            PENDING.put(playerId, new PendingFrame(stream, bytes, circle));
            // Starts the decoder only if it is not already running; the decoder clears the flag
            // under the same lock when the queue is empty, so a queued frame is never left without
            // a decoder.
            if (!decoderScheduled) { decoderScheduled = true; DECODER.execute(WebcamManager::decodeFrames); }
        }
    }

    /**
     * Takes the oldest pending frame under the lock and decodes it outside the lock, repeating
     * until the queue is empty.
     */
    private static void decodeFrames() {
        while (true) {
            PendingFrame pending;
            synchronized (DECODE_LOCK) {
                var iterator = PENDING.entrySet().iterator();
                if (!iterator.hasNext()) { decoderScheduled = false; return; }
                pending = iterator.next().getValue();
                iterator.remove();
            }
            // The lease is checked before decoding and again under the lock afterwards, because
            // the stream can be removed or the world changed during decoding.
            if (!pending.stream().lease.valid(WORLD_GENERATION.get())) continue;
            NativeImage image = null;
            try {
                BufferedImage decoded = FrameCodec.decode(pending.bytes());
                image = toNativeImage(decoded, pending.circle());
                synchronized (DECODE_LOCK) {
                    if (pending.stream().lease.valid(WORLD_GENERATION.get())) {
                        DecodedFrame previous = READY.put(pending.stream().playerId,
                                new DecodedFrame(pending.stream(), image, pending.circle()));
                        // Ownership passes to READY, so the finally block must not close it; a
                        // replaced, not yet uploaded image is closed instead.
                        image = null;
                        if (previous != null) previous.image().close();
                    }
                }
            } catch (Exception error) {
                codecWarning("Rejected webcam frame", error);
            } finally {
                if (image != null) image.close();
            }
        }
    }

    /**
     * In circle mode crops a centered square with side min(width, height) and clears pixels whose
     * centers lie outside the inscribed circle; otherwise copies the frame unchanged. Example:
     * 640x480 in circle mode gives size 480, xOffset 80, yOffset 0, radius 240.
     */
    private static NativeImage toNativeImage(BufferedImage source, boolean circle) {
        int size = circle ? Math.min(source.getWidth(), source.getHeight()) : source.getWidth();
        int width = size;
        int height = circle ? size : source.getHeight();
        int xOffset = (source.getWidth() - width) / 2;
        int yOffset = (source.getHeight() - height) / 2;
        NativeImage image = new NativeImage(width, height, false);
        try {
            float radius = size / 2f;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    float dx = x + 0.5f - radius;
                    float dy = y + 0.5f - radius;
                    int argb = source.getRGB(x + xOffset, y + yOffset);
                    // NativeImage stores ABGR, so red and blue are swapped
                    int abgr = (argb & 0xFF00FF00) | ((argb >>> 16) & 0xFF) | ((argb & 0xFF) << 16);
                    image.setPixelRGBA(x, y, circle && dx * dx + dy * dy > radius * radius ? 0 : abgr);
                }
            }
            return image;
        } catch (RuntimeException | Error error) {
            image.close();
            throw error;
        }
    }

    /**
     * Logs at most one warning per 5 seconds across all threads and prints only the exception
     * text, not its stack trace.
     */
    private static void codecWarning(String message, Exception error) {
        long now = System.nanoTime();
        long last = LAST_CODEC_WARNING.get();
        if (now - last > TimeUnit.SECONDS.toNanos(5)
                && LAST_CODEC_WARNING.compareAndSet(last, now)) {
            CameraFIGSMod.LOGGER.warn("{}: {}", message, error.toString());
        }
    }

    /**
     * Marshals to the client thread. The lease is invalidated under the decode lock so an
     * in-flight decode for this player discards its result; the pending and ready frames are
     * dropped and the texture is released.
     */
    public static void removeStream(UUID playerId) {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.isSameThread()) { mc.execute(() -> removeStream(playerId)); return; }
        Stream stream = STREAMS.remove(playerId);
        synchronized (DECODE_LOCK) {
            if (stream != null) stream.lease.invalidate();
            PENDING.remove(playerId);
            DecodedFrame ready = READY.remove(playerId);
            if (ready != null) ready.image().close();
        }
        if (stream != null && stream.texture != null) mc.getTextureManager().release(stream.location);
    }

    /**
     * The generation is bumped before removal so any decode in flight for an old stream is
     * rejected; keys are copied because removeStream modifies STREAMS.
     */
    private static void clearStreams() {
        WORLD_GENERATION.incrementAndGet();
        for (UUID id : List.copyOf(STREAMS.keySet())) removeStream(id);
    }

    /**
     * Called at the start of most entry points, so world and connection changes are noticed
     * lazily. A connection change runs disconnect, which also clears currentLevel, so the level
     * branch then clears streams too.
     */
    private static void synchronizeWorld() {
        Minecraft mc = Minecraft.getInstance();
        if (currentConnection != mc.getConnection()) {
            disconnect();
            currentConnection = mc.getConnection();
        }
        if (currentLevel != mc.level) {
            clearStreams();
            currentLevel = mc.level;
        }
    }

    /**
     * Whether a device close is needed is decided before capture state is cleared; the server
     * policy returns to its defaults.
     */
    private static void disconnect() {
        boolean close = activeCapture != null || activeWebcam != null || CAMERA_OPERATION.get();
        LIFECYCLE.disconnect();
        activeCapture = null;
        OUTGOING.set(null);
        clearStreams();
        if (close) requestClose(null);
        currentConnection = null;
        currentLevel = null;
        serverQuality = 0;
        serverMaxFps = 30;
        serverRadius = 50;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) { disconnect(); }

    /**
     * Only client-side player removals drop the stream.
     */
    @SubscribeEvent
    public static void onPlayerRemoved(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide() && event.getEntity() instanceof Player player) {
            removeStream(player.getUUID());
        }
    }

    /**
     * Each tick prunes streams whose player is gone, whose last frame is older than 5 seconds, or,
     * for other players, that are hidden or outside the radius, and then uploads decoded frames.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        synchronizeWorld();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        long now = System.nanoTime();
        for (Stream stream : List.copyOf(STREAMS.values())) {
            Player player = mc.level.getPlayerByUUID(stream.playerId);
            boolean other = !stream.playerId.equals(mc.player.getUUID());
            if (player == null || now - stream.lastFrame > STREAM_TIMEOUT_NANOS
                    || (other && (!ClientSettings.get().showOthers()
                    || player.distanceToSqr(mc.player) > serverRadius * serverRadius))) {
                removeStream(stream.playerId);
            }
        }
        uploadReady();
    }

    /**
     * Swaps out all ready frames under the lock and uploads outside it; it is called from the
     * tick, level render and HUD handlers, whichever runs first. A size change registers a new
     * texture under the same location; the same size reuses the texture. An upload failure removes
     * the stream.
     */
    private static void uploadReady() {
        List<DecodedFrame> ready;
        synchronized (DECODE_LOCK) {
            ready = new ArrayList<>(READY.values());
            READY.clear();
        }
        for (DecodedFrame frame : ready) {
            NativeImage image = frame.image();
            Stream stream = frame.stream();
            if (!stream.lease.valid(WORLD_GENERATION.get())) {
                image.close();
                continue;
            }
            try {
                if (stream.texture == null || stream.width != image.getWidth()
                        || stream.height != image.getHeight()) {
                    DynamicTexture texture = new DynamicTexture(image);
                    Minecraft.getInstance().getTextureManager().register(stream.location, texture);
                    stream.texture = texture;
                    stream.width = image.getWidth();
                    stream.height = image.getHeight();
                } else {
                    stream.texture.setPixels(image);
                    stream.texture.upload();
                }
                stream.circle = frame.circle();
            } catch (Exception error) {
                image.close();
                removeStream(stream.playerId);
                codecWarning("Could not upload webcam texture", error);
            }
        }
    }

    /**
     * Draws each visible stream as a camera-facing quad after particles. Hidden are the local
     * player's own image in first person, other players when showOthers is off, and anyone beyond
     * the radius.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || STREAMS.isEmpty()) return;
        uploadReady();
        Vec3 camera = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        for (Player player : mc.level.players()) {
            Stream stream = STREAMS.get(player.getUUID());
            if (stream == null || stream.texture == null
                    || player.distanceToSqr(mc.player) > serverRadius * serverRadius
                    || (player == mc.player && mc.options.getCameraType().isFirstPerson())
                    || (player != mc.player && !ClientSettings.get().showOthers())) continue;
            pose.pushPose();
            // Interpolates the player's position for the partial tick and places the quad centre
            // 0.9 blocks above the bounding box, relative to the camera.
            pose.translate(
                    Mth.lerp(partial, player.xo, player.getX()) - camera.x,
                    Mth.lerp(partial, player.yo, player.getY()) + player.getBbHeight() + 0.9 - camera.y,
                    Mth.lerp(partial, player.zo, player.getZ()) - camera.z);
            pose.mulPose(event.getCamera().rotation());
            // Height is 0.75 times the scale and width follows the texture aspect, e.g. 640x480 at
            // scale 1 gives 0.75 by 1.0.
            float height = 0.75f * ClientSettings.get().scale();
            float width = height * stream.width / stream.height;
            RenderType type = RenderType.entityCutoutNoCull(stream.location);
            drawQuad(buffer.getBuffer(type), pose.last().pose(), width / 2f, height / 2f);
            pose.popPose();
            // Ending the batch after each player draws every quad with its own texture.
            buffer.endBatch(type);
        }
    }

    /**
     * Emits one quad centred on the pose origin facing +Z, with half width hw and half height hh;
     * U runs opposite to x, so the image appears mirrored horizontally.
     */
    private static void drawQuad(VertexConsumer w, Matrix4f m, float hw, float hh) {
        int light = 15728880;
        w.addVertex(m, -hw, -hh, 0).setColor(0xFFFFFFFF).setUv(1, 1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);
        w.addVertex(m, hw, -hh, 0).setColor(0xFFFFFFFF).setUv(0, 1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);
        w.addVertex(m, hw, hh, 0).setColor(0xFFFFFFFF).setUv(0, 0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);
        w.addVertex(m, -hw, hh, 0).setColor(0xFFFFFFFF).setUv(1, 0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);
    }

    /**
     * Shows the local player's own stream in the top-right corner with an 8-pixel margin, only
     * while running and with preview enabled. Height is 60 times the scale and width follows the
     * aspect by integer division, e.g. 640x480 at scale 1 gives 80 by 60, drawn at guiWidth - 88.
     */
    @SubscribeEvent
    public static void onHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientSettings.Snapshot settings = ClientSettings.get();
        if (mc.player == null || !isRunning() || !settings.preview()) return;
        uploadReady();
        Stream own = STREAMS.get(mc.player.getUUID());
        if (own == null || own.texture == null) return;
        GuiGraphics g = event.getGuiGraphics();
        int height = Math.round(60 * settings.scale());
        int width = height * own.width / own.height;
        int x = g.guiWidth() - width - 8;
        // Blending lets the transparent corners of a circle frame show through; it is turned off
        // again even if drawing throws.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        try {
            g.blit(own.location, x, 8, width, height, 0, 0,
                    own.width, own.height, own.width, own.height);
        } finally {
            RenderSystem.disableBlend();
        }
    }

    /**
     * Per-player render state on the client thread: the lease ties it to the world generation it
     * was created in, width and height are the size of the registered texture, and the texture
     * location comes from the UUID with hyphens removed.
     */
    private static final class Stream {
        final UUID playerId;
        final StreamLease lease;
        final ResourceLocation location;
        long lastFrame;
        DynamicTexture texture;
        int width;
        int height;
        boolean circle;

        Stream(UUID playerId, long generation) {
            this.playerId = playerId;
            this.lease = new StreamLease(generation);
            this.location = ResourceLocation.fromNamespaceAndPath(CameraFIGSMod.MODID,
                    "webcam_" + playerId.toString().replace("-", ""));
        }
    }

    /**
     * A capture binds a lifecycle token, player, connection and device; frames carry it so that a
     * frame from a stopped capture or a different connection is not published.
     */
    private record ActiveCapture(long token, UUID playerId, Object connection, Webcam camera) {}
    private record EncodedFrame(ActiveCapture capture, byte[] bytes, boolean circle) {}
    private record PendingFrame(Stream stream, byte[] bytes, boolean circle) {}
    private record DecodedFrame(Stream stream, NativeImage image, boolean circle) {}
}
