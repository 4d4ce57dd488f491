/*
 * Checks how ClientSettings saves and loads its properties file. It covers falling back to
 * defaults for bad values, resolving an older device index against a list of device names, and
 * reporting storage errors. Each test starts from load on an empty temporary folder, and so from
 * defaults.
 */
package com.example.camerafigsmod;

import static com.example.camerafigsmod.ClientSettings.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientSettingsTest {

    @TempDir
    Path dir;

    @BeforeEach
    void reset() {
        load(dir);
    }

    private void loadFile(String properties) throws IOException {
        Files.writeString(dir.resolve("camerafigsmod-client.properties"), properties);
        load(dir);
    }

    @Test
    void saveThenLoadRoundTrips() {
        // The fields in order are device name, frame rate, circle shape, scale, own preview and
        // show others, matching the keys used in the invalid-values test.
        Snapshot saved = new Snapshot("Cam A", 30, true, 1.4F, false, false);
        set(saved);
        assertTrue(save(dir));
        set(defaults());
        load(dir);
        assertEquals(saved, get());
        assertFalse(hasStorageError());
    }

    @Test
    void invalidValuesFallBackToDefaults() throws IOException {
        // Each bad value is replaced by its own default: fps 15, scale 1.0, circle false and
        // preview true. show_others accepts FALSE in upper case.
        loadFile("fps=abc\nscale=2.5\ncircle_shape=maybe\npreview=no\nshow_others=FALSE\n");
        assertEquals(new Snapshot("", 15, false, 1.0F, true, false), get());
        loadFile("device_name=Cam\nfps=\\uZZZZ\n");
        assertEquals(defaults(), get());
        assertTrue(hasStorageError());
    }

    @Test
    void legacyDeviceIndexResolvesOnceDevicesAreListed() throws IOException {
        // With no devices listed, the index resolves to an empty name, yet it survives a save and
        // reload. Index 1 then picks "B", and that name stays selected even when it is absent from
        // a later list. Clearing the name falls back to the first device.
        loadFile("device_index=1\n");
        assertEquals("", resolveDeviceSelection(List.of()));
        assertTrue(save(dir));
        load(dir);
        assertEquals("B", resolveDeviceSelection(List.of("A", "B")));
        assertEquals("B", resolveDeviceSelection(List.of("C", "D")));
        setDeviceName("");
        assertEquals("A", resolveDeviceSelection(List.of("A", "B")));
    }

    @Test
    void failedSaveReportsStorageError() throws IOException {
        // A regular file cannot serve as the settings folder, so save fails and flags the error
        // until a later save succeeds.
        assertFalse(save(Files.writeString(dir.resolve("file"), "x")));
        assertTrue(hasStorageError());
        assertTrue(save(dir));
        assertFalse(hasStorageError());
    }
}
