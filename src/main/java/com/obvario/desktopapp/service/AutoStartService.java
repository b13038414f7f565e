/*
 * Registers or removes a per-user start-at-login entry for the packaged launcher, choosing the
 * mechanism from the os.name property. setEnabled first reads the current registration through
 * registeredCommand and returns early when it already matches. Otherwise it writes or deletes the
 * registration, and isEnabled uses the same read. On Windows, both reading and writing run
 * external processes through run. On macOS and Linux, only one file under the user's home is read,
 * written or deleted.
 */
package com.obvario.desktopapp.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

/**
 * Start-with-the-machine. Implemented without any extra dependency: the Run key on Windows,
 * a launch agent on macOS and an XDG autostart entry on Linux. Only the packaged build, which
 * knows where its own launcher is, can turn it on.
 */
@Service
public class AutoStartService {

    private static final String NAME = "Acme CourierPrint";
    private static final String RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";
    private static final String MAC_LABEL = "example.acme.courierprint";

    /**
     * Lower-cased once. When os.name is missing the value is empty, none of the three platform
     * checks match, and the feature reports unavailable.
     */
    private final String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    /**
     * Null when the application was not started from its packaged launcher, which makes
     * isAvailable false.
     */
    private final String launcher = System.getProperty("jpackage.app-path");

    /** Only the packaged build knows where its own launcher is, so only it can turn this on. */
    public boolean isAvailable() {
        return launcher != null && (isWindows() || isMac() || isLinux());
    }

    /**
     * True when anything is registered under this application's name, whatever command it holds. A
     * query that fails or cannot run counts as not enabled.
     */
    public boolean isEnabled() {
        return isAvailable() && registeredCommand() != null;
    }

    /**
     * Does nothing on unsupported setups. Enabling twice, or disabling when nothing is registered,
     * returns without touching the system. Write failures propagate as IOException.
     */
    public void setEnabled(boolean enabled) throws IOException {
        if (!isAvailable()) {
            return;
        }
        String current = registeredCommand();

        // Already in the wanted state.
        if (enabled && current != null && current.contains(isWindows() ? launcherArgument()
                : entryContent())) {
            return;
        }
        if (!enabled && current == null) {
            return;
        }
        if (isWindows()) {
            setWindows(enabled);
        } else if (enabled) {
            Path entry = entryPath();
            Files.createDirectories(entry.getParent());
            Files.writeString(entry, entryContent());
        } else {
            Files.deleteIfExists(entryPath());
        }
    }

    /**
     * Returns the raw reg query output on Windows, which is the whole listing rather than just the
     * value, or the entry file's text elsewhere. Null means absent, including a nonzero exit or a
     * process that could not be started.
     */
    private String registeredCommand() {
        try {
            if (isWindows()) {
                RunResult result = run(List.of("reg", "query", RUN_KEY, "/v", NAME));
                return result.exitCode() == 0 ? result.output() : null;
            }
            Path entry = entryPath();
            return Files.exists(entry) ? Files.readString(entry) : null;
        } catch (IOException ignored) {
            return null;
        }
    }

    private String launcherArgument() {
        // The path is quoted so that a launcher in a folder with spaces stays one argument.
        return "\"" + launcher + "\" " + MINIMIZED_ARG;
    }

    /** Passed to the launcher when the application starts with the machine. */
    public static final String MINIMIZED_ARG = "--minimized";

    private String entryContent() {
        return isMac() ? launchAgent() : desktopEntry();
    }

    private void setWindows(boolean enabled) throws IOException {
        RunResult result;
        if (enabled) {
            // The value sits inside a single-quoted PowerShell string, where a quote is escaped by
            // doubling it, so a ' in the path becomes ''.
            String script = "Set-ItemProperty -Path 'HKCU:\\Software\\Microsoft\\Windows\\"
                    + "CurrentVersion\\Run' -Name '" + NAME + "' -Value '"
                    + launcherArgument().replace("'", "''") + "'";
            // -EncodedCommand takes the Base64 of the script's UTF-16LE bytes, so the script's
            // quotes and backslashes never pass through command-line quoting.
            String encoded = Base64.getEncoder().encodeToString(script
                    .getBytes(StandardCharsets.UTF_16LE));
            result = run(List.of("powershell", "-NoProfile", "-NonInteractive",
                    "-EncodedCommand", encoded));
        } else {
            // /f suppresses the confirmation prompt, which would otherwise wait for input.
            result = run(List.of("reg", "delete", RUN_KEY, "/v", NAME, "/f"));
        }
        // For both adding and deleting, a nonzero exit becomes an IOException for setEnabled's
        // caller.
        if (result.exitCode() != 0) {
            throw new IOException("Windows refused the change (exit code " + result.exitCode() + ")");
        }
    }

    private Path entryPath() {
        Path home = Path.of(System.getProperty("user.home"));
        if (isMac()) {
            return home.resolve("Library/LaunchAgents/" + MAC_LABEL + ".plist");
        }
        // A set, non-blank XDG_CONFIG_HOME replaces ~/.config as the base of the autostart folder.
        String configured = System.getenv("XDG_CONFIG_HOME");
        Path config = configured == null || configured.isBlank()
                ? home.resolve(".config") : Path.of(configured);
        return config.resolve("autostart/acme-courierprint.desktop");
    }

    /**
     * RunAtLoad makes the agent start the launcher as soon as it is loaded. The label is also the
     * plist file name chosen in entryPath.
     */
    private String launchAgent() {
        return """
                <?xml version="1.0" encoding="UTF-8"?>
                <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
                <plist version="1.0">
                <dict>
                    <key>Label</key>
                    <string>%s</string>
                    <key>ProgramArguments</key>
                    <array>
                        <string>%s</string>
                        <string>%s</string>
                    </array>
                    <key>RunAtLoad</key>
                    <true/>
                </dict>
                </plist>
                """.formatted(MAC_LABEL, escapeXml(launcher), MINIMIZED_ARG);
    }

    private String desktopEntry() {
        // Inside the double-quoted Exec value, backslashes are doubled before quotes are escaped,
        // so the backslash added in front of a quote is not doubled again.
        return """
                [Desktop Entry]
                Type=Application
                Name=%s
                Exec="%s" %s
                X-GNOME-Autostart-enabled=true
                """.formatted(NAME, launcher.replace("\\", "\\\\").replace("\"", "\\\""),
                MINIMIZED_ARG);
    }

    private String escapeXml(String value) {
        // & is replaced first so that the ampersands of the entities added for < and > are not
        // escaped a second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private record RunResult(int exitCode, String output) {
    }

    /**
     * Stderr is merged into stdout so one read drains the process. The output is read to its end
     * first, then the process gets up to 15 seconds to exit or is killed. An interruption restores
     * the thread's flag and surfaces as an IOException.
     */
    private RunResult run(List<String> command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try {
            String output = new String(process.getInputStream().readAllBytes());
            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException(command.get(0) + " did not finish");
            }
            return new RunResult(process.exitValue(), output);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(command.get(0) + " was interrupted", e);
        }
    }

    private boolean isWindows() {
        return os.startsWith("windows");
    }

    private boolean isMac() {
        return os.startsWith("mac");
    }

    private boolean isLinux() {
        return os.startsWith("linux");
    }
}
