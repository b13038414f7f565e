/*
 * Exercises the program's connection against the shared test server. Each test starts a Spring
 * context and reads the connection status from ProcessingStatusService, waiting on it or on the
 * newest Recent Activity entry. One test walks through each token outcome in turn by changing the
 * saved token and asking RemoteDocumentService to reconnect. The other points the socket at a port
 * where nothing listens.
 */
package com.obvario.desktopapp;

import com.obvario.desktopapp.model.AppSettings;
import com.obvario.desktopapp.service.ProcessingStatusService;
import com.obvario.desktopapp.service.RemoteDocumentService;
import com.obvario.desktopapp.service.SettingsService;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;

import org.junit.jupiter.api.Test;

import static com.obvario.desktopapp.PaidStandIn.PAID;
import static com.obvario.desktopapp.PaidStandIn.UNPAID;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ConnectionTest extends AppTestSupport {

    private ProcessingStatusService status;

    @Test
    void connectsWithAShopThatHasThePlanAndStopsOnEachRefusal() throws Exception {
        start();
        status = bean(ProcessingStatusService.class);
        // With no settings file the context starts without a token, so the status asks for one
        // before any connection is tried.
        assertEquals("Enter your token in Settings", status.getConnectionStatus());

        connectWith("unknown-token");
        awaitActivity("The token was revoked or replaced. Enter the token shown in the app settings.");
        assertEquals("Stopped", status.getConnectionStatus());

        connectWith(UNPAID);
        awaitActivity("Desktop printing is part of the \"Basic Plan + Desktop Printing App\".");
        assertEquals("Stopped", status.getConnectionStatus());

        connectWith(PAID);
        awaitConnection("Connected");
        // Waits until the server also counts the socket, so the second connection below meets one
        // that is already open.
        await("the socket on the server", () -> server.connected(PAID));

        // Another computer connects with the same token.
        HttpClient.newHttpClient().newWebSocketBuilder().header("Authorization", "Bearer " + PAID)
                .buildAsync(URI.create("ws://localhost:" + server.socketPort() + "/api/desktop/socket"),
                        new WebSocket.Listener() { })
                .join();
        awaitActivity("Another computer connected with this token.");
        assertEquals("Stopped", status.getConnectionStatus());
    }

    @Test
    void retriesWhenNothingListens() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port, and closing the socket at once leaves it with no
        // listener, so each connection attempt is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        startWithToken(PAID, "--client.defaults.websocket-url=ws://localhost:" + closedPort + "/api/desktop/socket");
        awaitConnection("Reconnecting in 5s");
    }

    /**
     * The settings are loaded first so the other saved fields are kept; the reconnect then uses
     * the new token.
     */
    private void connectWith(String token) {
        SettingsService settingsService = bean(SettingsService.class);
        AppSettings settings = settingsService.load();
        settings.setToken(token);
        settingsService.save(settings);
        bean(RemoteDocumentService.class).reconnect();
    }
}
