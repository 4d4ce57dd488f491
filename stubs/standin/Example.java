// The example host (not part of the mod): loads CameraFIGSmod on the stand-in game and plays a short session.
// Usage: mvn -q compile exec:java  (add -Dexec.args="picture.png" to show a picture instead of colour bars)
package standin;

import com.example.camerafigsmod.FrameCodec;
import com.example.camerafigsmod.WebcamFramePayload;
import com.example.camerafigsmod.WebcamManager;
import com.github.sarxos.webcam.Webcam;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Drives a scripted session: installs the driver as the webcam source, joins a local player and a
 * remote one, then presses the apostrophe key and screen buttons by label while advancing the
 * client in 50 ms ticks. It prints what the screen, HUD, the remote's received frames, the
 * rendered billboard and the saved preferences show. If the camera fails to start, it leaves and
 * stops the server early.
 */
public final class Example {
    private static Minecraft mc;

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        StandInWebcamDriver camera = new StandInWebcamDriver();
        if (args.length > 0) camera.setImage(Path.of(args[0]));
        Webcam.setDriver(camera);
        Path game = Files.createTempDirectory("camerafigsmod-example");
        mc = new Minecraft(game);
        MinecraftServer server = new MinecraftServer(game.resolve("saves/Example"), false);
        ServerPlayer self = mc.join(server, "Dev", "overworld", 0, 64, 0);
        self.permissionLevel = 4;
        ServerPlayer remote = server.join("Remote", new Connection(false, true), "overworld", 4, 64, 0);
        ticks(5);

        KeyMapping.click(39);
        ticks(20);
        System.out.println("== The apostrophe key opens: " + mc.screen.getTitle().getString());
        List<String> text = mc.render().texts;
        text.subList(mc.screen.renderables.size(), text.size()).forEach(line -> System.out.println("  " + line));
        mc.screen.renderables.forEach(button -> System.out.println("  [" + button.getMessage().getString() + "]"
                + (button.active ? "" : " (inactive)")
                + (button.getTooltip() == null ? "" : " " + button.getTooltip().message().getString())));

        press("Turn Camera On");
        ticks(60);
        System.out.println("== Camera: " + WebcamManager.statusMessage().getString());
        if (!WebcamManager.isRunning()) {
            mc.leave();
            server.stop();
            return;
        }
        mc.render().blits.forEach(blit -> System.out.printf("  HUD preview %dx%d at (%d, %d)%n",
                blit.width(), blit.height(), blit.x(), blit.y()));
        List<WebcamFramePayload> frames = remote.clientReceived(WebcamFramePayload.class);
        System.out.println("  Remote received " + frames.size() + " frames, the last " + describe(frames.get(frames.size() - 1)));

        byte[] picture = frames.get(0).imageData();
        remote.clientSend(new WebcamFramePayload(remote.getUUID(), picture, false));
        ticks(10);
        mc.render();
        for (var batch : mc.renderBuffers().bufferSource().drawn) {
            var pixels = mc.getTextureManager().getTexture(batch.type().texture()).getPixels();
            var corners = batch.vertices();
            System.out.printf("== Billboard above Remote: %s, %dx%d pixels, %.2f x %.2f blocks, centre %.2f blocks above their feet%n",
                    batch.type().texture(), pixels.getWidth(), pixels.getHeight(),
                    Math.abs(corners.get(0).x - corners.get(1).x), Math.abs(corners.get(1).y - corners.get(2).y),
                    corners.stream().mapToDouble(corner -> corner.y).average().orElseThrow() + 1.62);
        }

        server.runCommand("camerafigsmod quality 2", self.createCommandSourceStack());
        int before = remote.clientReceived(WebcamFramePayload.class).size();
        ticks(20);
        System.out.println("== /camerafigsmod quality 2: " + self.chat.get(self.chat.size() - 1).getString());
        frames = remote.clientReceived(WebcamFramePayload.class);
        System.out.println("  Remote received " + (frames.size() - before) + " more frames, the last " + describe(frames.get(frames.size() - 1)));

        press("Turn Camera Off");
        ticks(20);
        System.out.println("== Camera: " + WebcamManager.statusMessage().getString());
        press("Done");
        Path saved = game.resolve("config/camerafigsmod-client.properties");
        System.out.println("== Preferences saved to " + saved + " (" + Files.size(saved) + " bytes)");
        mc.leave();
        server.stop();
    }

    private static void ticks(int count) throws InterruptedException {
        for (int tick = 0; tick < count; tick++) {
            mc.tick();
            Thread.sleep(50);
        }
    }

    private static void press(String label) {
        mc.screen.renderables.stream().filter(button -> button.getMessage().getString().equals(label)).findFirst().orElseThrow().onPress();
    }


    private static String describe(WebcamFramePayload frame) throws java.io.IOException {
        FrameCodec.Dimensions size = FrameCodec.dimensions(frame.imageData());
        return "a " + size.width() + "x" + size.height() + " JPEG of " + frame.imageData().length + " bytes";
    }
}
