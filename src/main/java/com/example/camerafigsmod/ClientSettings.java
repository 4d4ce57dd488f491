/*
 * Holds the client camera preferences as one immutable Snapshot in a volatile field, so readers on
 * any thread see a whole set of values. Setters build a new Snapshot under the class lock; load
 * replaces it from a properties file and save writes it back through a temporary file and a move.
 * A legacy device index from older files is kept until resolveDeviceSelection turns it into a
 * device name, and storageError records whether the last load or save failed.
 */
package com.example.camerafigsmod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

public final class ClientSettings {

    private static final System.Logger LOGGER = System.getLogger(ClientSettings.class.getName());

    private static final String FILE_NAME = "camerafigsmod-client.properties";

    public record Snapshot(
            String deviceName,
            int fps,
            boolean circle,
            float scale,
            boolean preview,
            boolean showOthers) {

        /**
         * Normalises inputs: a null, blank or over-512-character name becomes empty, fps other
         * than 10, 15 or 30 becomes 15, and a scale not exactly 0.6, 1.0 or 1.4 becomes 1.0; for
         * example fps 60 is stored as 15 and scale 0.7 as 1.0.
         */
        public Snapshot {
            deviceName = deviceName == null || deviceName.isBlank() || deviceName.length() > 512
                    ? "" : deviceName;
            fps = fps == 10 || fps == 15 || fps == 30 ? fps : 15;
            scale = scale == 0.6F || scale == 1.0F || scale == 1.4F ? scale : 1.0F;
        }
    }

    private static volatile Snapshot current = defaults();
    /**
     * Remembered by load and by a successful save, so the no-argument overloads use the same
     * directory.
     */
    private static Path configDirectory = Path.of("config");
    // Legacy ordinal is consulted once; a stable name becomes the source of truth thereafter.
    private static int legacyDeviceIndex = -1;

    /**
     * Set by a failed load or save, and cleared at the start of load and by a successful save.
     */
    private static volatile boolean storageError;

    private ClientSettings() {}

    public static Snapshot defaults() {
        return new Snapshot("", 15, false, 1.0F, true, true);
    }

    public static Snapshot get() {
        return current;
    }

    public static boolean hasStorageError() {
        return storageError;
    }

    /**
     * Choosing a name through here drops the legacy index; the single-field setters below assign
     * current directly and keep it.
     */
    public static synchronized void set(Snapshot settings) {
        current = Objects.requireNonNull(settings);
        legacyDeviceIndex = -1;
    }

    public static synchronized void setDeviceName(String name) {
        Snapshot s = current;
        set(new Snapshot(name, s.fps(), s.circle(), s.scale(), s.preview(), s.showOthers()));
    }

    /** Updates the preference only. */
    public static synchronized void setFps(int fps) {
        Snapshot s = current;
        // The Snapshot constructor normalises the value, so an unsupported fps becomes 15 here.
        current = new Snapshot(s.deviceName(), fps, s.circle(), s.scale(), s.preview(), s.showOthers());
    }

    public static synchronized void setCircle(boolean circle) {
        Snapshot s = current;
        current = new Snapshot(s.deviceName(), s.fps(), circle, s.scale(), s.preview(), s.showOthers());
    }

    public static synchronized void setScale(float scale) {
        Snapshot s = current;
        current = new Snapshot(s.deviceName(), s.fps(), s.circle(), scale, s.preview(), s.showOthers());
    }

    public static synchronized void setPreview(boolean preview) {
        Snapshot s = current;
        current = new Snapshot(s.deviceName(), s.fps(), s.circle(), s.scale(), preview, s.showOthers());
    }

    public static synchronized void setShowOthers(boolean showOthers) {
        Snapshot s = current;
        current = new Snapshot(s.deviceName(), s.fps(), s.circle(), s.scale(), s.preview(), showOthers);
    }

    /** Converts migrated indices once the enumeration has actually been read. */
    public static synchronized String resolveDeviceSelection(List<String> deviceNames) {
        // With no stored name, the legacy index picks the device if it is in range, otherwise the
        // first one; with three devices, index 2 picks the third and index 5 the first. An empty
        // list leaves the name empty.
        if (current.deviceName().isEmpty() && !deviceNames.isEmpty()) {
            int index = legacyDeviceIndex >= 0 && legacyDeviceIndex < deviceNames.size()
                    ? legacyDeviceIndex
                    : 0;
            // Goes through set, which clears the legacy index so it is used only once.
            setDeviceName(deviceNames.get(index));
        }
        return current.deviceName();
    }

    public static synchronized void load() {
        load(configDirectory);
    }

    public static synchronized void load(Path directory) {
        configDirectory = Objects.requireNonNull(directory);
        // Defaults are installed first, so a missing file or a read error leaves a valid Snapshot
        // in place.
        current = defaults();
        legacyDeviceIndex = -1;
        storageError = false;
        Path file = directory.resolve(FILE_NAME);
        if (!Files.exists(file)) {
            return;
        }

        Properties props = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            props.load(input);
            // Each field falls back to its default when absent or unparsable, and the Snapshot
            // constructor then replaces unsupported values.
            legacyDeviceIndex = parseInt(props.getProperty("device_index"), -1);
            current = new Snapshot(
                    props.getProperty("device_name", ""),
                    parseInt(props.getProperty("fps"), 15),
                    parseBoolean(props.getProperty("circle_shape"), false),
                    parseFloat(props.getProperty("scale"), 1.0F),
                    parseBoolean(props.getProperty("preview"), true),
                    parseBoolean(props.getProperty("show_others"), true));
            // A stored name wins over the legacy index, which is then dropped.
            if (!current.deviceName().isEmpty()) {
                legacyDeviceIndex = -1;
            }
        } catch (IOException | IllegalArgumentException error) {
            // IllegalArgumentException covers Properties.load rejecting a malformed escape
            // sequence in the file.
            storageError = true;
            // Preferences must not follow malformed input into a crash; keep valid defaults.
            LOGGER.log(System.Logger.Level.WARNING, "Unable to load camera preferences: " + error.getMessage());
        }
    }

    public static synchronized boolean save() {
        return save(configDirectory);
    }

    public static synchronized boolean save(Path directory) {
        Objects.requireNonNull(directory);
        Snapshot s = current;
        Properties props = new Properties();
        props.setProperty("device_name", s.deviceName());
        // Preserve an unresolved migrated index instead of erasing it.
        if (s.deviceName().isEmpty() && legacyDeviceIndex >= 0) {
            props.setProperty("device_index", Integer.toString(legacyDeviceIndex));
        }
        props.setProperty("fps", Integer.toString(s.fps()));
        props.setProperty("circle_shape", Boolean.toString(s.circle()));
        props.setProperty("scale", Float.toString(s.scale()));
        props.setProperty("preview", Boolean.toString(s.preview()));
        props.setProperty("show_others", Boolean.toString(s.showOthers()));

        Path temporary = null;
        try {
            Files.createDirectories(directory);
            // Writing a temporary file in the target directory and then moving it over the real
            // file leaves the old file intact if the write fails.
            temporary = Files.createTempFile(directory, "camerafigsmod-", ".tmp");
            try (OutputStream output = Files.newOutputStream(temporary)) {
                // The session camera on/off state is not persisted.
                props.store(output, "CameraFIGSmod preferences; camera activation is never persisted");
            }
            try {
                Files.move(temporary, directory.resolve(FILE_NAME),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                // Falls back to a plain replacing move where the file system cannot move
                // atomically.
                Files.move(temporary, directory.resolve(FILE_NAME), StandardCopyOption.REPLACE_EXISTING);
            }
            // Only a successful save adopts the directory for later no-argument calls.
            configDirectory = directory;
            storageError = false;
            return true;
        } catch (IOException error) {
            storageError = true;
            LOGGER.log(System.Logger.Level.WARNING, "Unable to save camera preferences: " + error.getMessage());
            return false;
        } finally {
            // After a successful move the temporary path no longer exists, so this delete only
            // clears leftovers from a failed write or move; its own failure is ignored.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }

    private static float parseFloat(String value, float fallback) {
        try {
            return value == null ? fallback : Float.parseFloat(value.trim());
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }

    private static boolean parseBoolean(String value, boolean fallback) {
        // Case-insensitive true or false; anything else, including null, yields the fallback
        // instead of the false that Boolean.parseBoolean would give.
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return fallback;
    }
}
