/*
 * Runs the app against a local server whose manifest offers installer 0.11.0 with the SHA-256
 * taken when that server starts. It checks three outcomes of UpdateService: a changed download is
 * refused, a matching one is saved under the data folder and queued, and a client already at
 * 0.11.0 reports it is up to date.
 */
package com.obvario.desktopapp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvario.desktopapp.service.ProcessingStatusService;
import com.obvario.desktopapp.service.RemoteDocumentService;
import com.obvario.desktopapp.service.UpdateService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import standin.ServerStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdateTest extends AppTestSupport {

    @Test
    void downloadsAndQueuesAVerifiedNewerVersion() throws Exception {
        Path installer = Files.createTempDirectory("release").resolve("CourierPrint-0.11.0.msi");
        Files.writeString(installer, "installer of 0.11.0");
        // No shops are given, and the update paths are served without any token check.
        ServerStandIn updates = new ServerStandIn(Map.of(), installer, "0.11.0");
        updates.start(0, 0);
        try {
            // 0.11.0 is newer than 0.9.0 by number, though not as text.
            start("--client.defaults.update-url=http://localhost:" + updates.httpPort() + "/updates/manifest.json",
                    "--app.version=0.9.0");
            UpdateService updateService = bean(UpdateService.class);
            List<Object> statuses = new CopyOnWriteArrayList<>();
            // Keeps every status value, because getStatus only shows the last one and the queued
            // message is checked with contains.
            updateService.addListener(event -> statuses.add(event.getNewValue()));

            // The manifest's hash was computed in start(), so these new bytes no longer match it.
            Files.writeString(installer, "changed after the manifest was made");
            updateService.checkNow().join();
            assertEquals("Update check failed: the downloaded installer does not match the manifest", updateService.getStatus());

            Files.writeString(installer, "installer of 0.11.0");
            updateService.checkNow().join();
            assertTrue(statuses.contains("Version 0.11.0 will be installed after the current print."));
            assertEquals("installer of 0.11.0", Files.readString(DATA.resolve("updates/QPC_CourierPrint-0.11.0.msi")));

            // A second service built from the app's beans but reporting 0.11.0, equal to the
            // offered version.
            UpdateService current = new UpdateService(bean(ClientDefaultsProperties.class), bean(RemoteDocumentService.class),
                    bean(ProcessingStatusService.class), bean(ObjectMapper.class), "0.11.0");
            current.checkNow().join();
            assertEquals("Up to date.", current.getStatus());
        } finally {
            updates.stop();
        }
    }
}
