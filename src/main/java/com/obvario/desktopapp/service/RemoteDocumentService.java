/*
 * Keeps one authenticated WebSocket to the server open, turns each incoming text message into
 * document jobs, and runs those jobs one at a time on a single worker thread. connect starts an
 * asynchronous handshake tagged with a generation number. Completion, close and error callbacks
 * ignore any tag that no longer matches, so only the newest socket changes state. Failed or
 * dropped connections set a backoff deadline that the five-second scheduled check honours.
 * Refusals of the token or plan set stoppedReason, which halts both reconnecting and the
 * once-a-minute HTTP polling until reconnect clears it.
 */
package com.obvario.desktopapp.service;

import com.obvario.desktopapp.model.AppSettings;
import com.obvario.desktopapp.model.DocumentMessage;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class RemoteDocumentService {
    /** Close codes the server uses to change how the app should behave. */
    private static final int CLOSE_TOKEN_REVOKED = 4401;
    private static final int CLOSE_PLAN_REQUIRED = 4403;
    private static final int CLOSE_REPLACED = 4409;

    /** Messages shown to the user when the server stops the app. */
    private static final String TOKEN_REJECTED =
            "The token was revoked or replaced. Enter the token shown in the app settings.";
    private static final String PLAN_REQUIRED =
            "Desktop printing is part of the \"Basic Plan + Desktop Printing App\".";
    private static final String REPLACED =
            "Another computer connected with this token.";

    /** Path of the profile endpoint used to verify a token. */
    private static final String ME_PATH = "/api/desktop/me";

    /** Retry backoff: starts at 5 seconds and doubles up to 5 minutes. */
    private static final Duration MIN_RETRY_DELAY = Duration.ofSeconds(5);
    private static final Duration MAX_RETRY_DELAY = Duration.ofMinutes(5);

    private final SettingsService settingsService;
    private final PdfWorkflowService pdfWorkflowService;
    private final ProcessingStatusService processingStatusService;
    private final ObjectMapper objectMapper;
    /**
     * A single thread, so documents are processed strictly one after another in submission order;
     * runAfterQueuedJobs depends on this.
     */
    private final ExecutorService workerPool = Executors.newSingleThreadExecutor();
    /**
     * Shared by the WebSocket, polling and token-test requests; these 15 seconds bound connection
     * setup only, and each request sets its own timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    /**
     * Non-null only while an accepted socket is live; it is cleared on close, error or disconnect.
     */
    private volatile WebSocket webSocket;
    /**
     * True from the start of a handshake until its completion is handled, so the scheduled check
     * does not start a second handshake meanwhile.
     */
    private volatile boolean connecting;
    /**
     * Each attempt captures the value it was given, and callbacks compare it with the current
     * value.
     */
    private volatile int generation; // bumped on each (re)connect and on disconnect
    /**
     * Consecutive failures since the last successful open or reconnect; scheduleRetry uses it as
     * the backoff exponent.
     */
    private volatile int failedAttempts;
    /**
     * The earliest time the scheduled check may connect again; EPOCH means immediately.
     */
    private volatile Instant nextAttemptAt = Instant.EPOCH;
    /**
     * Only reconnect clears it.
     */
    private volatile String stoppedReason; // non-null when the server stopped us

    public RemoteDocumentService(SettingsService settingsService,
                                 PdfWorkflowService pdfWorkflowService,
                                 ProcessingStatusService processingStatusService,
                                 ObjectMapper objectMapper) {
        this.settingsService = settingsService;
        this.pdfWorkflowService = pdfWorkflowService;
        this.processingStatusService = processingStatusService;
        this.objectMapper = objectMapper;
    }

    @PostConstruct
    public void initialize() {
        // Runs once after dependency injection, so the app tries to connect at startup with
        // whatever token is saved.
        reconnect();
    }

    /**
     * Drops any current connection and starts a fresh one with the saved token.
     */
    public synchronized void reconnect() {
        // Clearing the stop reason and backoff lets a user restart after the server stopped the
        // app; disconnect then invalidates old callbacks before the new attempt takes the next
        // generation.
        stoppedReason = null;
        failedAttempts = 0;
        nextAttemptAt = Instant.EPOCH;
        disconnect();
        connect();
    }

    /** Closes any open WebSocket and cancels pending retries. */
    public synchronized void disconnect() {
        generation++; // stale callbacks from the old socket are now ignored
        connecting = false;
        WebSocket current = webSocket;
        webSocket = null;
        if (current != null) {
            try {
                // join waits until the close frame is sent; a failure is ignored because the
                // socket is being dropped either way.
                current.sendClose(WebSocket.NORMAL_CLOSURE, "closing").join();
            } catch (Exception ignored) {
            }
        }
        processingStatusService.updateConnectionStatus("Disconnected");
    }

    private synchronized void connect() {
        // Settings are read fresh on each attempt, so a token saved since the last attempt is
        // used.
        AppSettings settings = settingsService.load();
        if (isBlank(settings.getToken())) {
            processingStatusService.updateConnectionStatus("Enter your token in Settings");
            return; // not an error: there is simply nothing to connect with yet
        }
        if (isBlank(settings.getWebsocketUrl())) {
            processingStatusService.updateConnectionStatus("Server URL missing from this build");
            return;
        }

        // Pre-increment makes this attempt the newest generation; the listener and the completion
        // handler both carry this number.
        final int attempt = ++generation;
        connecting = true;
        processingStatusService.updateConnectionStatus("Connecting");

        // The handshake runs asynchronously, so this method returns at once and connecting stays
        // true until onConnectCompleted runs.
        httpClient.newWebSocketBuilder()
                .header("Authorization", "Bearer " + settings.getToken().trim())
                .connectTimeout(Duration.ofSeconds(15))
                .buildAsync(URI.create(settings.getWebsocketUrl()), new WebSocketListener(attempt))
                .whenComplete((socket, error) -> onConnectCompleted(attempt, socket, error));
    }

    private synchronized void onConnectCompleted(int attempt, WebSocket socket, Throwable error) {
        if (attempt != generation) {
            // A newer connect() or disconnect() superseded this attempt.
            if (socket != null) {
                // abort drops the late socket immediately without a close handshake, so it does
                // not stay open unused.
                socket.abort();
            }
            return;
        }
        connecting = false;

        if (error == null) {
            webSocket = socket;
            // Backoff resets only after a handshake succeeds.
            failedAttempts = 0;
            processingStatusService.updateConnectionStatus("Connected");
            return;
        }

        // The failure may arrive wrapped in another exception, so the underlying cause is the one
        // inspected.
        Throwable cause = error.getCause() != null ? error.getCause() : error;
        // A rejected handshake means the server refused the credentials or the plan,
        // so retrying blindly would just repeat the refusal.
        if (cause instanceof WebSocketHandshakeException handshake) {
            // Only 401 and 403 stop the service; any other rejected status, such as 500, falls
            // through to a retry.
            int status = handshake.getResponse().statusCode();
            if (status == 401) {
                stop(TOKEN_REJECTED);
                return;
            }
            if (status == 403) {
                stop(PLAN_REQUIRED);
                return;
            }
        }
        // Other failures, such as timeouts or unreachable hosts, are recorded and then retried
        // with backoff.
        processingStatusService.recordJob("websocket", "ERROR", messageOf(cause));
        scheduleRetry();
    }

    /**
     * Called from the listener's onClose; the attempt check drops closes of sockets that were
     * already replaced or disconnected.
     */
    private synchronized void onClosed(int attempt, int statusCode, String reason) {
        if (attempt != generation) {
            return;
        }
        // Clearing the socket lets ensureWebSocketConnection see the drop.
        webSocket = null;
        // Codes 4401, 4403 and 4409 stop the service with a matching message; every other code,
        // including a normal 1000 closure, is recorded and retried. For example, status 1006 with
        // a blank reason is recorded as "1006".
        switch (statusCode) {
            case CLOSE_TOKEN_REVOKED -> stop(TOKEN_REJECTED);
            case CLOSE_PLAN_REQUIRED -> stop(PLAN_REQUIRED);
            case CLOSE_REPLACED -> stop(REPLACED);
            default -> {
                processingStatusService.recordJob("websocket", "CLOSED", statusCode + (isBlank(reason) ? "" : " " + reason));
                scheduleRetry();
            }
        }
    }

    /**
     * Called by the listener when an open socket fails; errors from superseded sockets are
     * ignored.
     */
    private synchronized void onError(int attempt, Throwable error) {
        if (attempt != generation) {
            return;
        }
        webSocket = null;
        processingStatusService.recordJob("websocket", "ERROR", messageOf(error));
        scheduleRetry();
    }

    private void scheduleRetry() {
        failedAttempts++;
        // The 5-second base is shifted left by failedAttempts minus 1, giving 5, 10, 20, 40, 80
        // and 160 seconds, then 320, which is capped to 300. Bounding the shift at 10 keeps it
        // small; past six failures the result is always 300.
        long delaySeconds = Math.min(MAX_RETRY_DELAY.getSeconds(), MIN_RETRY_DELAY.getSeconds() << Math.min(failedAttempts - 1, 10));
        // Nothing connects from here; the scheduled check starts the next attempt once this time
        // passes, so the real wait can be up to one check period longer.
        nextAttemptAt = Instant.now().plusSeconds(delaySeconds);
        processingStatusService.updateConnectionStatus("Reconnecting in " + delaySeconds + "s");
    }

    /** Stops reconnecting entirely; only an explicit reconnect starts again. */
    private void stop(String reason) {
        // Setting stoppedReason blocks both ensureWebSocketConnection and pollFailoverEndpoint
        // until reconnect clears it; this method does not close a socket itself, and
        // stopAndDisconnect does that.
        stoppedReason = reason;
        processingStatusService.updateConnectionStatus("Stopped");
        processingStatusService.recordJob("server", "STOPPED", reason);
    }

    /**
     * Reattempts the WebSocket connection after a drop while the app stays
     * open. Backoff is driven by "nextAttemptAt", so this check can run
     * often without hammering the server.
     */
    @Scheduled(fixedDelay = 5000, initialDelay = 5000)
    public synchronized void ensureWebSocketConnection() {
        // Skips when a socket is live, a handshake is pending, or the server stopped the service.
        if (webSocket != null || connecting || stoppedReason != null) {
            return;
        }
        // This is the backoff gate set by scheduleRetry; after reconnect, EPOCH lets the first
        // check pass.
        if (Instant.now().isBefore(nextAttemptAt)) {
            return;
        }
        connect();
    }

    /**
     * Polls the failover endpoint once a minute for queued documents. Skips
     * quietly when no failover path is configured.
     */
    @Scheduled(fixedDelay = 60000, initialDelay = 10000)
    public void pollFailoverEndpoint() {
        if (stoppedReason != null) {
            return; // the server told us to stop; polling is not an escape hatch
        }
        AppSettings settings = settingsService.load();
        // All three values must be present, so an app without a token sends no polling requests.
        if (isBlank(settings.getApiBaseUrl()) || isBlank(settings.getFailoverPath()) || isBlank(settings.getToken())) {
            return;
        }
        try {
            // Joining base and path: trimTrailingSlash stops "base/" plus "/queue" from becoming
            // "base//queue".
            URI uri = URI.create(trimTrailingSlash(settings.getApiBaseUrl()) + settings.getFailoverPath());
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .header("Authorization", "Bearer " + settings.getToken().trim())
                    .timeout(Duration.ofSeconds(20))
                    .GET()
                    .build();
            // A blocking call on the scheduler thread, bounded by the 20-second request timeout.
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // 401 and 403 stop the whole service, like the WebSocket refusals, and also drop any
            // open socket.
            if (response.statusCode() == 401) {
                stopAndDisconnect(TOKEN_REJECTED);
                return;
            }
            if (response.statusCode() == 403) {
                stopAndDisconnect(PLAN_REQUIRED);
                return;
            }
            // Other error statuses are only recorded; polling tries again on its next run.
            if (response.statusCode() >= 400) {
                processingStatusService.recordJob("poll", "ERROR", "Failover polling returned " + response.statusCode());
                return;
            }
            // Each parsed message is queued on the worker pool; a body that is not JSON ends in
            // the generic catch below.
            for (DocumentMessage message : parseMessages(response.body())) {
                submit(message);
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so the scheduler thread can still see it.
            Thread.currentThread().interrupt();
        } catch (Exception exception) {
            processingStatusService.recordJob("poll", "ERROR", messageOf(exception));
        }
    }

    private synchronized void stopAndDisconnect(String reason) {
        // Bumping generation first turns callbacks from the aborted socket, including its close,
        // into no-ops, so they cannot schedule a retry after the stop.
        generation++;
        WebSocket current = webSocket;
        webSocket = null;
        connecting = false;
        if (current != null) {
            current.abort();
        }
        stop(reason);
    }

    /**
     * Verifies a token by calling the profile endpoint. Returns a human
     * message for the settings dialog.
     */
    public CompletableFuture<String> testConnection(String apiBaseUrl, String token) {
        // Uses the values passed in from the dialog, not the saved settings, so a token can be
        // tested before it is saved.
        if (isBlank(apiBaseUrl) || isBlank(token)) {
            return CompletableFuture.completedFuture("Enter the token first.");
        }
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(trimTrailingSlash(apiBaseUrl.trim()) + ME_PATH))
                    .header("Authorization", "Bearer " + token.trim())
                    .timeout(Duration.ofSeconds(20))
                    .GET()
                    .build();
        } catch (IllegalArgumentException exception) {
            // URI.create reports a malformed address with IllegalArgumentException.
            return CompletableFuture.completedFuture("The API Base URL is not valid.");
        }
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() == 401) {
                        return TOKEN_REJECTED;
                    }
                    if (response.statusCode() == 403) {
                        return PLAN_REQUIRED;
                    }
                    if (response.statusCode() >= 400) {
                        return "The server answered " + response.statusCode() + ".";
                    }
                    try {
                        JsonNode profile = objectMapper.readTree(response.body());
                        // path never returns null, so a JSON body without shopName still reports a
                        // connection, with an empty name.
                        return "Connected to " + profile.path("shopName").asText() + ".";
                    } catch (IOException exception) {
                        return "The server answered, but not like a Northwind Labels app.";
                    }
                })
                .exceptionally(error -> "Could not reach the server: " + messageOf(error.getCause() != null ? error.getCause() : error));
    }

    public void submit(DocumentMessage message) {
        // Processing runs off the caller's thread, so socket reads and polling are not held up by
        // a slow document; each failure is recorded for its own document and does not stop later
        // ones.
        CompletableFuture.runAsync(() -> {
            try {
                pdfWorkflowService.process(message);
            } catch (Exception exception) {
                processingStatusService.recordJob(referenceFor(message), message.courierCompany(), "ERROR", messageOf(exception));
            }
        }, workerPool);
    }

    /**
     * Runs a follow-up task after every document already queued for processing.
     */
    public void runAfterQueuedJobs(Runnable afterQueued) {
        // Because the pool has one thread and runs tasks in order, this task starts only after
        // every document submitted before it has finished.
        workerPool.execute(afterQueued);
    }

    @PreDestroy
    public void shutdown() {
        // Closes the socket before the pool; queued documents get up to five seconds to finish,
        // and the method returns after that even if work remains.
        disconnect();
        workerPool.shutdown();
        try {
            workerPool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    private List<DocumentMessage> parseMessages(String payload) throws IOException {
        // A payload may be a single message or an array of them; nulls and entries without a
        // usable url are skipped, so one bad entry does not reject the rest.
        JsonNode root = objectMapper.readTree(payload);
        List<DocumentMessage> messages = new ArrayList<>();
        if (root.isArray()) {
            for (JsonNode node : root) {
                DocumentMessage message = parseMessage(node);
                if (message != null) {
                    messages.add(message);
                }
            }
            return messages;
        }
        DocumentMessage message = parseMessage(root);
        if (message != null) {
            messages.add(message);
        }
        return messages;
    }

    private DocumentMessage parseMessage(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isTextual()) {
            // A bare JSON string is taken as the document reference and passed as both constructor
            // arguments.
            return new DocumentMessage(node.asText(), node.asText());
        }
        // Objects need a non-blank url, and id falls back to the url. For example, {"url":"u"}
        // gives id "u" and null for all three optional fields.
        JsonNode url = node.get("url");
        if (url == null || url.asText().isBlank()) {
            return null;
        }
        JsonNode id = node.get("id");
        return new DocumentMessage(
                id == null ? url.asText() : id.asText(),
                url.asText(),
                textOrNull(node.get("voucherNos")),
                textOrNull(node.get("orderNames")),
                textOrNull(node.get("courierCompany")));
    }

    private static String textOrNull(JsonNode node) {
        // Blank text counts as missing, the same as an absent or JSON null field.
        return node == null || node.isNull() || node.asText().isBlank() ? null : node.asText();
    }

    private String referenceFor(DocumentMessage message) {
        // Error records fall back to the url when a message has no id.
        return Objects.requireNonNullElse(message.id(), message.url());
    }

    private static String messageOf(Throwable throwable) {
        // Some exceptions have no message; toString still gives at least the class name.
        return Objects.requireNonNullElse(throwable.getMessage(), throwable.toString());
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    private String trimTrailingSlash(String value) {
        // Removes only one trailing slash: "a/" becomes "a" and "a//" becomes "a/".
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    /**
     * One listener per connection attempt; it carries that attempt's generation so its close and
     * error reports can be matched against the current one.
     */
    private final class WebSocketListener implements WebSocket.Listener {
        private final int attempt;
        /**
         * Collects the fragments of one text message until the fragment marked last arrives.
         */
        private final StringBuilder partial = new StringBuilder();

        private WebSocketListener(int attempt) {
            this.attempt = attempt;
        }

        @Override
        public void onOpen(WebSocket webSocket) {
            // The client delivers nothing until asked, so each callback requests exactly one more
            // message.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            partial.append(data);
            if (last) {
                String payload = partial.toString();
                // Reset before parsing, so a parse failure leaves no text behind to corrupt the
                // next message.
                partial.setLength(0);
                try {
                    for (DocumentMessage message : parseMessages(payload)) {
                        submit(message);
                    }
                } catch (IOException exception) {
                    processingStatusService.recordJob("websocket", "ERROR", exception.getMessage());
                }
            }
            // Requested after partial fragments too; without it the rest of the message would
            // never be delivered.
            webSocket.request(1);
            // The completed stage tells the client it may reuse the data at once, which is fine
            // because it was already copied into partial.
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            RemoteDocumentService.this.onError(attempt, error);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            RemoteDocumentService.this.onClosed(attempt, statusCode, reason);
            return CompletableFuture.completedFuture(null);
        }
    }
}
