/*
 * Runs the server side on a dedicated server, with players joined at set positions and a flag for
 * whether their connection has the mod. Frames are sent as if from a player's client, the server
 * is ticked to relay them, and each player's received payloads are inspected. Each test starts its
 * own server on a fresh world folder.
 */
package com.example.camerafigsmod;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod on a stand-in dedicated server: loading, relaying frames, ending streams and the quality policy. */
class ServerGameTest {
    @TempDir
    Path world;
    MinecraftServer server;

    @AfterEach
    void stop() {
        // Some tests stop the server themselves, so it is stopped here only while it is still the
        // current one.
        if (ServerLifecycleHooks.getCurrentServer() == server) server.stop();
    }

    MinecraftServer start() {
        return server = new MinecraftServer(world, true);
    }

    ServerPlayer join(String name, boolean mod, String level, double x, double y) {
        // mod marks whether the player's connection carries the mod; the relay test shows that
        // players without it receive nothing.
        return server.join(name, new Connection(false, mod), level, x, y, 0);
    }

    /**
     * quality is passed as the codec level, so the 64 by 48 image comes out at that level's size.
     */
    static byte[] jpeg(int quality) throws Exception {
        return FrameCodec.encode(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), quality, false);
    }

    static void frame(ServerPlayer from, byte[] jpeg) {
        from.clientSend(new WebcamFramePayload(from.getUUID(), jpeg, false));
    }


    @Test
    void modLoadsOnDedicatedServer() {
        // Loading as a dedicated server registers the config spec, writes its file into the world,
        // and registers all three channels at version "2" as optional. The client-only manager and
        // config screen are absent.
        var mod = ModLoader.load(net.neoforged.api.distmarker.Dist.DEDICATED_SERVER);
        start();
        assertSame(ServerConfig.SPEC, server.config.getSpec());
        assertTrue(Files.exists(world.resolve("serverconfig/camerafigsmod-server.toml")));
        for (String channel : List.of("webcam_frame", "webcam_stop", "webcam_quality")) {
            var registration = PayloadRegistrar.REGISTERED.get(ResourceLocation.fromNamespaceAndPath("camerafigsmod", channel));
            assertEquals("2", registration.version());
            assertTrue(registration.optional());
        }
        assertEquals(Set.of(ServerRelay.class, ModCommands.class), Set.copyOf(ModLoader.SUBSCRIBERS));
        assertTrue(mod.getCustomExtension(IConfigScreenFactory.class).isEmpty());
    }

    @Test
    void relayReachesOnlyQualifiedViewers() throws Exception {
        // View distance 2 limits tracking, so the player at x = 49 falls outside it.
        start().viewDistance = 2;
        var sender = join("Sender", true, "overworld", 0, 64);
        var near = join("Near", true, "overworld", 10, 64);
        var untracked = join("Untracked", true, "overworld", 49, 64);
        var above = join("Above", true, "overworld", 0, 120);
        var vanilla = join("Vanilla", false, "overworld", 5, 64);
        var spectator = join("Spectator", true, "overworld", 5, 64);
        var nether = join("Nether", true, "the_nether", 0, 64);
        spectator.spectator = true;
        // Five frames are sent at once as a burst, and only two of them are relayed.
        for (int i = 0; i < 5; i++) frame(sender, jpeg(0));
        // A short malformed frame from another player is dropped.
        frame(near, new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, (byte) 0xFF, (byte) 0xD9});
        server.tick();
        assertEquals(2, near.clientReceived(WebcamFramePayload.class).size(), "a too-fast stream is cut to the burst");
        assertEquals(2, spectator.clientReceived(WebcamFramePayload.class).size());
        // The sender gets nothing, and neither do the players who are too far, too high, without
        // the mod, or in the other dimension.
        for (var none : List.of(sender, untracked, above, vanilla, nether)) assertEquals(List.of(), none.clientReceived(WebcamFramePayload.class));
        // After the pause, a spectator's own frame and a level 2 frame, too large for quality 0,
        // arrive; neither is relayed.
        Thread.sleep(300);
        frame(spectator, jpeg(0));
        frame(sender, jpeg(2));
        server.tick();
        assertEquals(2, near.clientReceived(WebcamFramePayload.class).size(), "spectators, garbage and oversized frames are not relayed");
        // Moving the viewer out of range turns the next frame into a stop payload that names the
        // sender.
        near.setPos(0, 64, 100);
        frame(sender, jpeg(0));
        server.tick();
        assertEquals(sender.getUUID(), near.clientReceived(WebcamStopPayload.class).get(0).playerId());
    }

    @Test
    void streamsEndForViewers() throws Exception {
        start();
        var viewer = join("Viewer", true, "overworld", 0, 64);
        // Six ways a stream ends: an explicit stop, a silence of just over three seconds, leaving,
        // changing dimension, moving 1000 blocks away and stopping the server.
        List<java.util.function.Consumer<ServerPlayer>> endings = List.of(
                sender -> sender.clientSend(new WebcamStopPayload(sender.getUUID())),
                sender -> sleep(3100),
                server::leave,
                sender -> server.changeDimension(sender, "the_nether"),
                sender -> sender.setPos(1000, 64, 0),
                sender -> server.stop());
        for (int i = 0; i < endings.size(); i++) {
            // Each ending gets a new sender three blocks from the viewer, which sends one frame
            // before the ending; ten ticks later the viewer must hold exactly one stop for that
            // sender.
            var sender = join("Sender" + i, true, "overworld", 3, 64);
            server.tick();
            frame(sender, jpeg(0));
            server.tick();
            endings.get(i).accept(sender);
            for (int tick = 0; tick < 10; tick++) server.tick();
            assertEquals(List.of(new WebcamStopPayload(sender.getUUID())), viewer.clientReceived(WebcamStopPayload.class).stream()
                    .filter(stop -> stop.playerId().equals(sender.getUUID())).toList(), "ending " + i);
        }
    }

    /**
     * Wraps Thread.sleep so it can run inside a Consumer, which cannot throw InterruptedException.
     */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException error) {
            throw new AssertionError(error);
        }
    }

    @Test
    void policyFollowsTheConfig() throws Exception {
        start();
        var op = join("Op", true, "overworld", 0, 64);
        var player = join("Player", true, "overworld", 0, 64);
        var vanilla = join("Vanilla", false, "overworld", 0, 64);
        // A modded player gets the policy on join: level 0 at 10 FPS.
        assertEquals(List.of(new WebcamQualityPayload(0, 10, 50)), player.clientReceived(WebcamQualityPayload.class));
        // Permission level 2 lets the op run the command. A value of 3 fails the argument range,
        // and the plain player cannot see the command.
        op.permissionLevel = 2;
        server.runCommand("camerafigsmod quality 3", op.createCommandSourceStack());
        server.runCommand("camerafigsmod quality 1", player.createCommandSourceStack());
        server.runCommand("camerafigsmod quality 2", op.createCommandSourceStack());
        assertEquals(List.of("Integer must not be more than 2, found 3",
                "Webcam quality saved: 2 (0=low, 1=medium, 2=high)"), op.chat.stream().map(Object::toString).toList());
        assertTrue(player.chat.get(0).getString().startsWith("Unknown or incomplete command"));
        Path file = world.resolve("serverconfig/camerafigsmod-server.toml");
        assertTrue(Files.readString(file).contains("quality = 2"));
        // Saving level 2 writes the file and sends a new policy at 15 FPS.
        assertEquals(new WebcamQualityPayload(2, 15, 50), player.clientReceived(WebcamQualityPayload.class).get(1));
        // Editing the file and reloading the config sends the op a third policy, level 1, also at
        // 15 FPS; the player without the mod never gets one.
        Files.writeString(file, Files.readString(file).replace("quality = 2", "quality = 1"));
        server.config.reload();
        server.tick();
        assertEquals(new WebcamQualityPayload(1, 15, 50), op.clientReceived(WebcamQualityPayload.class).get(2));
        assertEquals(List.of(), vanilla.clientReceived(WebcamQualityPayload.class));
    }
}
