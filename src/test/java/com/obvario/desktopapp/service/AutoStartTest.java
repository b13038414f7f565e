/*
 * Checks that AutoStartService writes and deletes a desktop autostart entry under XDG_CONFIG_HOME
 * only when the jpackage.app-path property marks a packaged build.
 */
package com.obvario.desktopapp.service;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AutoStartTest {

    /** The build points XDG_CONFIG_HOME at a folder under target/. */
    private final Path entry = Path.of(System.getenv("XDG_CONFIG_HOME"), "autostart", "acme-courierprint.desktop");

    @Test
    void thePackagedBuildWritesAndRemovesTheAutostartEntry() throws Exception {
        // This path must reappear in the entry's Exec line, quoted and followed by --minimized.
        System.setProperty("jpackage.app-path", "/opt/courierprint/bin/CourierPrint");
        try {
            AutoStartService autoStart = new AutoStartService();
            autoStart.setEnabled(true);
            assertTrue(Files.readString(entry).contains("Exec=\"/opt/courierprint/bin/CourierPrint\" --minimized"));
            assertTrue(autoStart.isEnabled());
            autoStart.setEnabled(false);
            assertFalse(Files.exists(entry));
            assertFalse(autoStart.isEnabled());
        } finally {
            // Cleared so the other test, in whatever order it runs, sees no packaged build.
            System.clearProperty("jpackage.app-path");
        }
    }

    @Test
    void isUnavailableAndWritesNothingOutsideThePackagedBuild() throws Exception {
        AutoStartService autoStart = new AutoStartService();
        // With the property unset, enabling is accepted but leaves no file.
        assertFalse(autoStart.isAvailable());
        autoStart.setEnabled(true);
        assertFalse(Files.exists(entry));
    }
}
