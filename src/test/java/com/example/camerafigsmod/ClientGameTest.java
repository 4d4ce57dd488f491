/*
 * Runs the client side of the mod end to end. Each test posts the setup event, starts an
 * integrated server, joins as the local player next to a modded remote player at x = 3, and drives
 * the game by ticking until a condition holds. Screens are checked through rendered text, with
 * buttons found by label prefix, and camera devices come from a shared driver whose device count
 * and open failure each test sets. Because the client, driver and game folder are static,
 * joinWorld resets them before each test and leaveWorld leaves the world and stops the server.
 */
package com.example.camerafigsmod;

import static org.junit.jupiter.api.Assertions.*;

import com.github.sarxos.webcam.Webcam;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInWebcamDriver;

/** The mod on a stand-in client with an integrated server and a remote player who has the mod. */
class ClientGameTest {
    /**
     * Shared by all tests; joinWorld resets its device count to one and turns off forced open
     * failures before each test.
     */
    static final StandInWebcamDriver DRIVER = new StandInWebcamDriver();
    static Minecraft mc;
    /**
     * The client settings file inside the shared game folder; it is deleted before each test so
     * that setup loads defaults.
     */
    static Path settings;
    /**
     * A fresh world folder for each test, unlike the game folder, which lives for the whole class.
     */
    @TempDir
    Path world;
    MinecraftServer server;
    ServerPlayer self;
    ServerPlayer remote;

    @BeforeAll
    static void startGame(@TempDir Path game) {
        // Installed before the client is created, so webcam lookups from then on go through the
        // driver.
        Webcam.setDriver(DRIVER);
        mc = new Minecraft(game);
        settings = game.resolve("config/camerafigsmod-client.properties");
    }

    @BeforeEach
    void joinWorld() throws Exception {
        DRIVER.setDeviceCount(1);
        DRIVER.setFailOpen(false);
        // Removing the file and reposting the setup event makes ClientSettings start each test
        // from defaults, since preferencesAreSavedOnCloseAndLoadedAtSetup writes to that file.
        Files.deleteIfExists(settings);
        mc.mod.getEventBus().post(new FMLClientSetupEvent());
        // false makes this an integrated server, not the dedicated one used in ServerGameTest.
        server = new MinecraftServer(world, false);
    }

    @AfterEach
    void leaveWorld() {
        // Closes the screen first and leaves the world only if the test joined one, then stops the
        // server.
        mc.setScreen(null);
        if (mc.player != null) mc.leave();
        server.stop();
    }

    void join() {
        // The local player spawns at the origin, and the remote player, whose connection reports
        // the mod, spawns three blocks along x; the tick lets the client process the join.
        self = mc.join(server, "Dev", "overworld", 0, 64, 0);
        remote = server.join("Remote", new Connection(false, true), "overworld", 3, 64, 0);
        mc.tick();
    }

    /**
     * Polls every 10 ms with a 15 second deadline; a timeout fails with the texts currently
     * rendered, to show what the screen said.
     */
    static void tickUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + 15_000_000_000L; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.nanoTime() < end, () -> "timed out: " + mc.render().texts);
            mc.tick();
        }
    }

    /**
     * Keeps ticking for the given wall-clock time by reusing tickUntil with a clock condition.
     */
    static void tickFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        tickUntil(() -> System.currentTimeMillis() > end);
    }

    static void discovered() throws InterruptedException {
        // Waits until device discovery and any pending camera work have both finished, then ticks
        // once more so the screen can pick up the result.
        tickUntil(() -> !WebcamManager.isDiscovering() && !WebcamManager.isBusy());
        mc.tick();
    }

    static Button button(String prefix) {
        // Returns the first renderable whose label starts with the prefix, so labels that carry a
        // current value, such as "Camera: ...", can be matched; throws when none matches.
        return mc.screen.renderables.stream().filter(b -> b.getMessage().getString().startsWith(prefix)).findFirst().orElseThrow();
    }

    static List<String> screenText() {
        return mc.render().texts;
    }


    /**
     * Needs a joined world, because the on button stays inactive without one.
     */
    void cameraOn() throws InterruptedException {
        mc.setScreen(new WebcamConfigScreen());
        discovered();
        button("Turn Camera On").onPress();
        tickUntil(WebcamManager::isRunning);
    }

    /**
     * On a client, WebcamManager joins the two subscribers the server also has, the two key
     * mappings are registered in this order, and the mod offers a config screen.
     */
    @Test
    void modLoadsOnClient() {
        assertEquals(Set.of(ServerRelay.class, ModCommands.class, WebcamManager.class), Set.copyOf(ModLoader.SUBSCRIBERS));
        assertEquals(List.of(ModKeyHandler.KEY_OPEN_WEBCAM_CONFIG, ModKeyHandler.KEY_STOP_WEBCAM), mc.options.keyMappings);
        assertTrue(mc.mod.getCustomExtension(IConfigScreenFactory.class).isPresent());
    }

    /**
     * The screen built from the mod list shows every setting at its default, and no label or
     * tooltip still contains a translation key of the mod. The on button becomes active only once
     * a world is joined, and Done returns to the parent screen.
     */
    @Test
    void settingsScreenOpensFromModListAndKey() throws Exception {
        Screen modList = new Screen(Component.literal("Mods")) {
        };
        mc.setScreen(mc.mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mc.mod, modList));
        discovered();
        List<String> text = screenText();
        assertTrue(text.containsAll(List.of("Webcam Settings", "Join a world to use the camera", "Camera: StandIn Camera 0",
                "Shape: Rectangle", "Size: Medium", "Frame rate: 15 FPS", "Own preview: On", "Show other players: On", "Done")), text::toString);
        for (Button widget : mc.screen.renderables) {
            if (widget.getTooltip() != null) assertFalse(widget.getTooltip().message().getString().contains("camerafigsmod"));
        }
        text.forEach(line -> assertFalse(line.contains("camerafigsmod."), line));
        assertFalse(button("Turn Camera On").active);
        button("Done").onPress();
        assertSame(modList, mc.screen);
        mc.setScreen(null);
        join();
        // Key code 39 is what the open-settings mapping answers to here; the tick processes the
        // press.
        KeyMapping.click(39);
        mc.tick();
        assertInstanceOf(WebcamConfigScreen.class, mc.screen);
        assertTrue(button("Turn Camera On").active);
    }

    @Test
    void cameraStreamsToNearbyPlayersAndStops() throws Exception {
        join();
        cameraOn();
        // Two frames are awaited so that streaming is known to continue past the first one.
        tickUntil(() -> remote.clientReceived(WebcamFramePayload.class).size() >= 2);
        var frame = remote.clientReceived(WebcamFramePayload.class).get(0);
        // At quality level 0 a rectangular frame is 160 by 120.
        assertEquals(new FrameCodec.Dimensions(160, 120), FrameCodec.dimensions(frame.imageData()));
        assertEquals(self.getUUID(), frame.playerId());
        var preview = mc.render().blits;
        assertEquals(1, preview.size());
        // The preview is 80 by 60 and sits 8 pixels from the top and right edges; with a GUI 400
        // wide it would start at x = 312.
        assertEquals(List.of(mc.guiWidth - 80 - 8, 8, 80, 60), List.of(preview.get(0).x(), preview.get(0).y(), preview.get(0).width(), preview.get(0).height()));
        int before = remote.clientReceived(WebcamFramePayload.class).size();
        tickFor(1000);
        // At the 10 FPS that the default policy allows, one second yields about ten frames; the
        // limit of 12 leaves room for tick timing.
        assertTrue(remote.clientReceived(WebcamFramePayload.class).size() - before <= 12, "sent at the effective fps");
        button("Turn Camera Off").onPress();
        // Turning the camera off must both tell the remote and bring the local lifecycle to
        // STOPPED.
        tickUntil(() -> !remote.clientReceived(WebcamStopPayload.class).isEmpty());
        tickUntil(() -> WebcamManager.state() == CameraLifecycle.State.STOPPED);
        // At x = 100 the remote is out of range, so the next session should send nothing while
        // still drawing the player's own preview.
        remote.setPos(100, 64, 0);
        button("Turn Camera On").onPress();
        tickUntil(WebcamManager::isRunning);
        int sent = self.connection.getConnection().received.size();
        tickFor(500);
        assertEquals(sent, self.connection.getConnection().received.size(), "nothing is sent with no peer near");
        assertEquals(1, mc.render().blits.size());
    }

    @Test
    void cameraErrorsReadOnScreen() throws Exception {
        join();
        mc.setScreen(new WebcamConfigScreen());
        discovered();
        // From here on, opening the camera fails, and the screen reports this as an error.
        DRIVER.setFailOpen(true);
        button("Turn Camera On").onPress();
        tickUntil(() -> screenText().contains("The camera could not be opened"));
        // Selecting a name that no device has marks it missing on the screen and makes the next
        // start fail with "Camera not found".
        ClientSettings.setDeviceName("Gone Camera");
        mc.tick();
        assertTrue(screenText().contains("Camera: Gone Camera (missing)"));
        button("Turn Camera On").onPress();
        tickUntil(() -> screenText().contains("Camera not found: Gone Camera"));
        // With no devices left, Refresh rediscovers an empty list, and the on button then reports
        // there is nothing to turn on.
        DRIVER.setDeviceCount(0);
        button("Refresh").onPress();
        discovered();
        button("Turn Camera On").onPress();
        tickUntil(() -> screenText().containsAll(List.of("There is no camera to turn on", "No cameras found")));
    }

    @Test
    void stopKeyStopsTheCamera() throws Exception {
        join();
        cameraOn();
        mc.setScreen(null);
        // The stop key ships unbound (-1), so it is bound to key code 83 before being clicked.
        assertEquals(-1, ModKeyHandler.KEY_STOP_WEBCAM.getKey());
        ModKeyHandler.KEY_STOP_WEBCAM.setKey(83);
        KeyMapping.click(83);
        tickUntil(() -> WebcamManager.state() == CameraLifecycle.State.STOPPED);
    }

    @Test
    void devicesCycleAndTheCameraRestartsOnTheNewOne() throws Exception {
        // Two devices let the Camera button cycle from camera 0 to camera 1.
        DRIVER.setDeviceCount(2);
        join();
        cameraOn();
        List<Webcam> cameras = Webcam.getWebcams();
        assertTrue(cameras.get(0).isOpen());
        // Pressing the camera button while running switches to the next device and restarts there,
        // closing the previous camera.
        button("Camera: StandIn Camera 0").onPress();
        tickUntil(() -> WebcamManager.isRunning() && cameras.get(1).isOpen());
        assertFalse(cameras.get(0).isOpen());
        button("Refresh").onPress();
        discovered();
        assertTrue(screenText().containsAll(List.of("Camera: StandIn Camera 1", "Cameras ready")));
        // Removing every device while running ends in STOPPED; once the devices are back, pressing
        // on opens the camera again.
        DRIVER.setDeviceCount(0);
        tickUntil(() -> WebcamManager.state() == CameraLifecycle.State.STOPPED);
        DRIVER.setDeviceCount(2);
        button("Turn Camera On").onPress();
        tickUntil(() -> !WebcamManager.isBusy());
        assertEquals("Camera on", WebcamManager.statusMessage().getString(), "an unplugged camera opens again once back");
    }

    @Test
    void preferencesAreSavedOnCloseAndLoadedAtSetup() throws Exception {
        join();
        mc.setScreen(new WebcamConfigScreen());
        discovered();
        // One press each moves every setting off its default, and the results are checked below.
        for (String name : List.of("Shape", "Size", "Frame rate", "Own preview", "Show other players")) button(name).onPress();
        mc.tick();
        assertTrue(screenText().containsAll(List.of("Shape: Circle", "Size: Large", "Frame rate: 30 FPS", "Own preview: Off",
                "Show other players: Off")));
        // Done saves. The settings are then reset in memory and the setup event reloads them from
        // the file, which must give back the same snapshot.
        button("Done").onPress();
        var saved = ClientSettings.get();
        ClientSettings.set(ClientSettings.defaults());
        mc.mod.getEventBus().post(new FMLClientSetupEvent());
        assertEquals(saved, ClientSettings.get());
        // A file holding only the older device_index key still selects the second of two devices.
        Files.writeString(settings, "device_index=1\n");
        DRIVER.setDeviceCount(2);
        mc.mod.getEventBus().post(new FMLClientSetupEvent());
        mc.setScreen(new WebcamConfigScreen());
        discovered();
        assertTrue(screenText().contains("Camera: StandIn Camera 1"));
        // Replacing the config folder with a plain file makes the next save fail, which is
        // reported in chat and on a reopened screen.
        Files.delete(settings);
        Files.delete(settings.getParent());
        Files.writeString(settings.getParent(), "not a folder");
        button("Done").onPress();
        assertEquals("Could not save webcam settings", mc.player.chat.get(0).getString());
        mc.setScreen(new WebcamConfigScreen());
        assertTrue(screenText().contains("Could not save webcam settings"));
        // The shared game folder outlives the test, so this file is removed to let later saves
        // create the folder again.
        Files.delete(settings.getParent());
    }

    @Test
    void othersStreamsBecomeBillboards() throws Exception {
        join();
        BufferedImage red = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        var paint = red.createGraphics();
        paint.setColor(Color.RED);
        paint.fillRect(0, 0, 64, 48);
        // The texture name is the sender's UUID without dashes, under the mod's namespace.
        var texture = ResourceLocation.fromNamespaceAndPath("camerafigsmod", "webcam_" + remote.getUUID().toString().replace("-", ""));
        // A red 64 by 48 image sent as a level 0 circle frame becomes a 120 by 120 texture.
        remote.clientSend(new WebcamFramePayload(remote.getUUID(), FrameCodec.encode(red, 0, true), true));
        tickUntil(() -> mc.getTextureManager().getTexture(texture) != null);
        var pixels = mc.getTextureManager().getTexture(texture).getPixels();
        // The corner pixel is 0 because it lies outside the circle. The center is checked with the
        // low byte read as the strong red channel and the third byte as a weak one.
        assertEquals(List.of(120, 120, 0), List.of(pixels.getWidth(), pixels.getHeight(), pixels.getPixelRGBA(0, 0)));
        int center = pixels.getPixelRGBA(60, 60);
        assertTrue((center & 0xFF) > 200 && (center >> 16 & 0xFF) < 60, Integer.toHexString(center));
        mc.render();
        // Exactly one quad is drawn, using the remote's texture.
        var drawn = mc.renderBuffers().bufferSource().drawn;
        assertEquals(1, drawn.size());
        assertEquals(texture, drawn.get(0).type().texture());
        var corners = drawn.get(0).vertices();
        // Corner coordinates are relative to the local player's eye. x averages to the remote's x
        // of 3. y averages to 1.8 + 0.9 - 1.62 = 1.08: a center 2.7 above the remote's feet, seen
        // from an eye 1.62 above the local player's feet, with both players standing at y = 64.
        assertEquals(3, corners.stream().mapToDouble(v -> v.x).average().orElseThrow(), 0.01);
        assertEquals(1.8 + 0.9 - 1.62, corners.stream().mapToDouble(v -> v.y).average().orElseThrow(), 0.01);
        // A stop payload from the remote removes the texture.
        remote.clientSend(new WebcamStopPayload(remote.getUUID()));
        tickUntil(() -> mc.getTextureManager().getTexture(texture) == null);
    }

    @Test
    void serverPolicyDecidesFrameSizeAndRate() throws Exception {
        join();
        mc.setScreen(new WebcamConfigScreen());
        discovered();
        // Before any command the default policy sends at 10 FPS; quality 2 raises this to 15 FPS
        // with 320 by 240 frames.
        assertTrue(screenText().contains("Sending at 10 FPS"));
        server.runCommand("camerafigsmod quality 2", server.createCommandSourceStack());
        tickUntil(() -> WebcamManager.qualityLevel() == 2);
        assertTrue(screenText().contains("Sending at 15 FPS"));
        button("Turn Camera On").onPress();
        tickUntil(() -> !remote.clientReceived(WebcamFramePayload.class).isEmpty());
        assertEquals(new FrameCodec.Dimensions(320, 240), FrameCodec.dimensions(remote.clientReceived(WebcamFramePayload.class).get(0).imageData()));
        // Leaving the world returns the client to quality level 0 and 10 FPS.
        mc.leave();
        assertEquals(List.of(0, 10), List.of(WebcamManager.qualityLevel(), WebcamManager.effectiveFps()));
    }
}
