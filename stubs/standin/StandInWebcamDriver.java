// Stands in for a real webcam-capture camera driver and its devices; host-side, not part of the mod.
package standin;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamDriver;
import com.github.sarxos.webcam.WebcamException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public final class StandInWebcamDriver implements WebcamDriver {
    private volatile int deviceCount = 1;
    private volatile Path image;
    private volatile boolean failOpen;

    // Webcam.getWebcams caches its list; the library's scan() here refreshes it so the next call
    // sees the new count. A change re-wraps every device in a new Webcam; of the old ones, those
    // whose name went away are disposed, the rest are only dropped from the list (still open).
    public void setDeviceCount(int count) {
        deviceCount = Math.max(0, count);
        synchronized (Webcam.class) {
            if (Webcam.getDiscoveryServiceRef() != null && Webcam.getDriver() == this) {
                Webcam.getDiscoveryService().scan();
            }
        }
    }

    // Image served by devices opened from now on; null gives colour bars.
    public void setImage(Path image) { this.image = image; }

    // When true, opening any device throws, so Webcam.open(...) fails.
    public void setFailOpen(boolean failOpen) { this.failOpen = failOpen; }

    @Override
    public List<WebcamDevice> getDevices() {
        List<WebcamDevice> devices = new ArrayList<>();
        for (int i = 0; i < deviceCount; i++) devices.add(new Device("StandIn Camera " + i));
        return devices;
    }

    @Override
    public boolean isThreadSafe() { return false; }

    private final class Device implements WebcamDevice {
        private final String name;
        private volatile Dimension mode = new Dimension(640, 480);
        private volatile BufferedImage source;
        private volatile boolean open;

        Device(String name) { this.name = name; }

        @Override public String getName() { return name; }
        @Override public Dimension[] getResolutions() { return new Dimension[] {getResolution()}; }
        @Override public void setResolution(Dimension mode) { this.mode = mode; }
        @Override public Dimension getResolution() {
            BufferedImage s = source;
            return s == null ? mode : new Dimension(s.getWidth(), s.getHeight());
        }

        @Override
        public void open() {
            if (failOpen) throw new WebcamException(name + " failed to open");
            Path path = image;
            try {
                source = path == null ? null : ImageIO.read(path.toFile());
            } catch (IOException e) {
                throw new WebcamException("Cannot read " + path, e);
            }
            if (path != null && source == null) throw new WebcamException("Not an image: " + path);
            open = true;
        }

        @Override
        public BufferedImage getImage() {
            BufferedImage src = source;
            if (!open) return null;
            int w = src == null ? mode.width : src.getWidth();
            int h = src == null ? mode.height : src.getHeight();
            BufferedImage frame = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g = frame.createGraphics();
            if (src != null) {
                g.drawImage(src, 0, 0, null);
            } else {
                // white, yellow, cyan, green, magenta, red, blue, black
                for (int i = 0; i < 8; i++) {
                    g.setColor(new Color((i & 2) == 0 ? 255 : 0, i < 4 ? 255 : 0, (~i & 1) * 255));
                    g.fillRect(i * w / 8, 0, (i + 1) * w / 8 - i * w / 8, h);
                }
            }
            g.dispose();
            return frame;
        }

        @Override public void close() { open = false; source = null; }
        @Override public void dispose() { close(); }
        @Override public boolean isOpen() { return open; }
    }
}
