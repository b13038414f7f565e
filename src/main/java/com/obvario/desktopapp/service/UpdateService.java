/*
 * Polls a JSON release manifest at the configured update URL, compares its version numerically
 * with the running one, then downloads and SHA-256-checks the installer and queues its
 * installation behind the remote document service's pending jobs. Both the scheduled and the
 * on-demand triggers go through check, and the busy flag lets only one check run at a time.
 * Progress reaches the UI through the status field and "status" property-change events. The
 * attempted-version file records the last version whose install was launched, so scheduled checks
 * stop retrying it while only a manual check tries again.
 */
package com.obvario.desktopapp.service;

import com.obvario.desktopapp.ClientDefaultsProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Checks the release manifest for a newer version and, on Windows, installs it over the
 * current installation. The installer runs only after the queued jobs: then the program quits,
 * {@code msiexec} installs the update, and the app is relaunched minimized.
 */
@Service
public class UpdateService {

    private static final Logger log = LoggerFactory.getLogger(UpdateService.class);

    /**
     * Holds downloaded installers, their ".part" download files and the attempted-version marker;
     * download creates it, which also makes it exist before install writes the marker.
     */
    private static final Path UPDATES_DIR = Path.of(System.getProperty("user.home"), ".acs-desktop-app", "updates");
    /**
     * Compared with the manifest version in check; written by install just before the installer is
     * launched.
     */
    private static final Path ATTEMPTED_FILE = UPDATES_DIR.resolve("attempted-version");
    /**
     * Passed to msiexec through "/l*v" as its verbose log.
     */
    private static final Path INSTALL_LOG = Path.of(System.getProperty("user.home"), ".acs-desktop-app", "logs", "update-install.log");

    private final ClientDefaultsProperties defaults;
    private final RemoteDocumentService remoteDocumentService;
    private final ProcessingStatusService processingStatusService;
    private final ObjectMapper objectMapper;
    /**
     * Injected from app.version and compared with the manifest version by compareVersions.
     */
    private final String currentVersion;

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /**
     * Shared by the manifest and installer requests; redirects are followed, so the manifest may
     * point at a download URL that redirects.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** {@code jpackage.app-path} is set only when running as a jpackaged app. */
    private final String launcher = System.getProperty("jpackage.app-path");
    /**
     * Volatile because it is written on scheduler and async-pool threads and read by getStatus
     * from other threads.
     */
    private volatile String status = "";
    /**
     * While one check runs, any further check returns at once, leaving the status unchanged.
     */
    private final AtomicBoolean busy = new AtomicBoolean();

    public UpdateService(ClientDefaultsProperties defaults,
                         RemoteDocumentService remoteDocumentService,
                         ProcessingStatusService processingStatusService,
                         ObjectMapper objectMapper,
                         @Value("${app.version}") String currentVersion) {
        this.defaults = defaults;
        this.remoteDocumentService = remoteDocumentService;
        this.processingStatusService = processingStatusService;
        this.objectMapper = objectMapper;
        this.currentVersion = currentVersion;
    }

    /**
     * The jpackage launcher path is required because install uses its folder as INSTALLDIR and
     * relaunches it.
     */
    public boolean isAvailable() {
        return launcher != null
                && System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")
                && defaults.updateUrl() != null
                && !defaults.updateUrl().isBlank();
    }

    public String getStatus() {
        return status;
    }

    public void addListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    /** First check shortly after startup, then every six hours. */
    @Scheduled(initialDelay = 120_000L, fixedDelay = 21_600_000L)
    public void checkPeriodically() {
        if (isAvailable()) {
            // Scheduled checks are never manual, so the attempted-version marker can stop them.
            check(false);
        }
    }

    /**
     * Runs a check on demand in the background, reporting the outcome in the status field.
     */
    public CompletableFuture<Void> checkNow() {
        // Runs on the common pool; check catches its own exceptions, so the future completes
        // normally even when the check fails.
        return CompletableFuture.runAsync(() -> check(true));
    }

    private void check(boolean manual) {
        if (!busy.compareAndSet(false, true)) {
            return;
        }
        try {
            setStatus("Checking for updates...");
            Release release = fetchRelease();
            // Example: manifest 0.11.0 against current 0.9.0 compares 0 with 0, then 11 with 9,
            // giving a positive result, so the update proceeds; an equal or older version reports
            // up to date.
            if (compareVersions(release.version(), currentVersion) <= 0) {
                setStatus("Up to date.");
                return;
            }
            // readAttempted returns null when there is no marker, so without one this never
            // matches.
            if (!manual && release.version().equals(readAttempted())) {
                setStatus("Version " + release.version() + " could not be installed. Press Check for Updates to try again.");
                return;
            }
            setStatus("Downloading version " + release.version() + "...");
            Path installer = download(release);
            setStatus("Version " + release.version() + " will be installed after the current print.");
            processingStatusService.recordJob("update", "UPDATING", "Installing version " + release.version());
            // check returns once the install is queued, not once it has run, and the finally block
            // clears busy at that point.
            remoteDocumentService.runAfterQueuedJobs(() -> install(release, installer));
        } catch (Exception exception) {
            log.warn("Update check failed", exception);
            // messageOf falls back to the exception's toString when it has no message.
            setStatus("Update check failed: " + messageOf(exception));
        } finally {
            busy.set(false);
        }
    }

    private Release fetchRelease() throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(defaults.updateUrl()))
                .timeout(Duration.ofSeconds(20))
                .header("Cache-Control", "no-cache")
                .GET()
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // Codes below 400 are accepted; redirects have already been followed by the client.
        if (response.statusCode() >= 400) {
            throw new IOException("the update server answered " + response.statusCode());
        }
        JsonNode root = objectMapper.readTree(response.body());
        // Absent fields give a missing node, which asText("") turns into an empty string, so they
        // fail the blank test below instead of throwing.
        String version = root.path("version").asText("");
        String url = root.path("url").asText("");
        String sha256 = root.path("sha256").asText("");
        // Refuse an incomplete manifest; the hash is required to verify the downloaded installer.
        if (version.isBlank() || url.isBlank() || !sha256.matches("(?i)[0-9a-f]{64}")) {
            throw new IOException("the update manifest is incomplete");
        }
        // The url is resolved against the manifest URL, so a relative "files/app.msi" points next
        // to the manifest while an absolute URL stays as is. The hash is lowercased to match the
        // lowercase hex from sha256.
        return new Release(version, URI.create(defaults.updateUrl()).resolve(url), sha256.toLowerCase(Locale.ROOT));
    }

    private Path download(Release release) throws IOException, InterruptedException {
        Files.createDirectories(UPDATES_DIR);
        // Only letters, digits, dots and hyphens of the version are kept, so it cannot add path
        // separators; for example "1.2.0/x" becomes "1.2.0x".
        Path target = UPDATES_DIR.resolve("QPC_CourierPrint-" + release.version().replaceAll("[^0-9A-Za-z.-]", "") + ".msi");
        // Reuse an installer already downloaded if it still matches the manifest hash.
        if (Files.exists(target) && sha256(target).equals(release.sha256())) {
            return target;
        }
        // Downloading to a ".part" name means the final name only ever holds a file that passed
        // the hash check.
        Path partial = UPDATES_DIR.resolve(target.getFileName() + ".part");
        HttpRequest request = HttpRequest.newBuilder(release.url())
                .timeout(Duration.ofMinutes(10))
                .GET()
                .build();
        // The body is written to the file whatever the status code, which is why the error path
        // below deletes it.
        HttpResponse<Path> response = httpClient.send(request, HttpResponse.BodyHandlers.ofFile(partial));
        if (response.statusCode() >= 400) {
            Files.deleteIfExists(partial);
            throw new IOException("the installer download answered " + response.statusCode());
        }
        // Verify before the file gets its final name.
        if (!sha256(partial).equals(release.sha256())) {
            Files.deleteIfExists(partial);
            throw new IOException("the downloaded installer does not match the manifest");
        }
        // REPLACE_EXISTING overwrites a stale target whose hash did not match.
        Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
        deleteOlderInstallers(target);
        return target;
    }

    /** Runs after the queued jobs; on success the program quits here. */
    private void install(Release release, Path installer) {
        try {
            // Written before launching, so if the app comes back still on the old version,
            // scheduled checks see this version and stop retrying it.
            Files.writeString(ATTEMPTED_FILE, release.version());
            // The launcher's folder is passed as INSTALLDIR so the package installs over the
            // running installation.
            Path installDir = Path.of(launcher).getParent();
            long pid = ProcessHandle.current().pid();
            // A separate PowerShell script waits for this process to end, runs the installer
            // and then starts the app again.
            String script = String.join("\n",
                    "Wait-Process -Id " + pid + " -Timeout 60 -ErrorAction SilentlyContinue",
                    "Stop-Process -Id " + pid + " -Force -ErrorAction SilentlyContinue",
                    "$arguments = '/i " + msiQuote(installer) + " /passive /norestart INSTALLDIR=" + msiQuote(installDir)
                            + " /l*v " + msiQuote(INSTALL_LOG) + "'",
                    "Start-Process msiexec.exe -ArgumentList $arguments -Wait",
                    "Start-Process -FilePath " + psQuote(launcher) + " -ArgumentList '--minimized'"
            );
            // -EncodedCommand takes Base64 of UTF-16LE text, so the script needs no quoting on the
            // command line.
            String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
            // The process is started but not waited for, and its output is discarded.
            new ProcessBuilder(List.of(
                    "powershell", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden", "-EncodedCommand", encoded))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            log.info("Installing version {} from {}, the app exits now", release.version(), installer);
            // Once the app exits, the script's Wait-Process returns; if it has not exited within
            // 60 seconds, Stop-Process ends it.
            Platform.exit();
        } catch (Exception exception) {
            // On failure the app keeps running, and the marker may already be written.
            log.warn("Could not start the update", exception);
            setStatus("Could not install version " + release.version() + ": " + messageOf(exception));
        }
    }

    /**
     * The path is wrapped in double quotes for msiexec's own argument parsing, and single quotes
     * are doubled because the result sits inside the single-quoted $arguments string.
     */
    private String msiQuote(Path path) {
        // PowerShell single-quoted: only one escape exists, and the embedded quote must be doubled.
        return "\"" + path.toString().replace("'", "''") + "\"";
    }

    /**
     * Produces a PowerShell single-quoted literal; for example C:\it's becomes 'C:\it''s'.
     */
    private String psQuote(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    private void deleteOlderInstallers(Path keep) {
        try (Stream<Path> files = Files.list(UPDATES_DIR)) {
            // The ".msi" suffix test skips ".part" files and the marker file.
            files.filter(file -> file.getFileName().toString().endsWith(".msi") && !file.equals(keep))
                    .forEach(file -> {
                        try {
                            Files.deleteIfExists(file);
                        } catch (IOException ignored) {
                            // An old installer that will not delete is not worth failing an update for.
                        }
                    });
        } catch (IOException ignored) {
            // Same.
        }
    }

    private String readAttempted() {
        try {
            // trim drops a trailing newline; an unreadable file counts as absent.
            return Files.exists(ATTEMPTED_FILE) ? Files.readString(ATTEMPTED_FILE).trim() : null;
        } catch (IOException exception) {
            return null;
        }
    }

    /**
     * Reads in 64 KiB chunks, so a large installer is never held in memory whole; the result is 64
     * lowercase hex characters.
     */
    private static String sha256(Path file) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            // SHA-256 is a JVM requirement, not something a machine can be missing.
            throw new IllegalStateException(exception);
        }
    }

    /** Compares {@code 0.11.0} against {@code 0.9.0} numerically, not as strings. */
    static int compareVersions(String left, String right) {
        // Splits on dots and hyphens; "1.2.0-rc1" gives 1, 2, 0 and rc1, and rc1 counts as 0, so
        // it compares equal to "1.2.0".
        String[] leftParts = left.split("[.-]");
        String[] rightParts = right.split("[.-]");
        // The shorter list is padded with zeros by number, so "1.2" equals "1.2.0".
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            int difference = Integer.compare(number(leftParts, i), number(rightParts, i));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    /**
     * Missing positions, non-numeric parts and numbers too large for an int all count as 0.
     */
    private static int number(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[index]);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    private void setStatus(String newStatus) {
        String previous = status;
        status = newStatus;
        // No event fires when the text is unchanged; listeners run on the calling thread, which is
        // often a background thread.
        changeSupport.firePropertyChange("status", previous, newStatus);
    }

    private static String messageOf(Throwable throwable) {
        return Objects.requireNonNullElse(throwable.getMessage(), throwable.toString());
    }

    /**
     * Holds the manifest version, the installer URI already resolved to an absolute one, and the
     * lowercase hex hash.
     */
    private record Release(String version, URI url, String sha256) {
    }
}
