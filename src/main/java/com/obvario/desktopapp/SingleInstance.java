package com.obvario.desktopapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a single copy of the app running per user.
 *
 * A lock file in the app's data directory marks that an instance is running, and
 * a loopback socket lets later launches ask that instance to bring its window to
 * the front instead of opening a second window.
 */
public final class SingleInstance {

    private static final Logger log = LoggerFactory.getLogger(SingleInstance.class);
    private static final Path DIRECTORY = Path.of(System.getProperty("user.home"), ".acs-desktop-app");
    private static final Path LOCK_FILE = DIRECTORY.resolve("instance.lock");
    private static final Path PORT_FILE = DIRECTORY.resolve("instance.port");
    private static final String SHOW = "show";

    private static Runnable onShowRequest;
    private static boolean showRequested;
    // Held for the process lifetime so the lock stays in place while the instance runs.
    private static FileChannel lockChannel;
    private static FileLock lock;

    private SingleInstance() {
    }

    /**
     * Acquires the single-instance lock.
     *
     * @param askToShow when true a blocked launch pings the running instance to show itself
     * @return true when this process is the only instance and should keep running
     */
    public static boolean acquire(boolean askToShow) {
        try {
            Files.createDirectories(DIRECTORY);
            lockChannel = FileChannel.open(LOCK_FILE, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null when another process holds the lock. The lock lasts only while
            // lockChannel stays open.
            lock = lockChannel.tryLock();
        } catch (IOException e) {
            log.warn("Could not check for a running instance", e);
            return true; // fail open
        }
        if (lock == null) {
            if (askToShow) {
                notifyRunningInstance();
            }
            return false;
        }
        // Only the lock holder listens and writes the port file.
        listen();
        return true;
    }

    /** Registers the action that shows the main window; runs any request made earlier. */
    public static synchronized void setOnShowRequest(Runnable action) {
        onShowRequest = action;
        // Several requests made before registration collapse into a single show.
        if (showRequested) {
            showRequested = false;
            action.run();
        }
    }

    /**
     * This runs on the listener thread and shares the lock with setOnShowRequest, so a request
     * cannot slip between the null check and registration.
     */
    private static synchronized void requestShow() {
        if (onShowRequest == null) {
            showRequested = true;
        } else {
            onShowRequest.run();
        }
    }

    private static void notifyRunningInstance() {
        try (Socket socket = new Socket()) {
            // A missing or malformed port file ends in the warning below, and this launch still
            // exits.
            int port = Integer.parseInt(Files.readString(PORT_FILE).trim());
            // The two-second timeout keeps a stale port from hanging the second launch.
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
            try (OutputStream out = socket.getOutputStream()) {
                out.write(SHOW.getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException | NumberFormatException e) {
            log.warn("The app is already running but could not be brought to the front", e);
        }
    }

    private static void listen() {
        ServerSocket server;
        try {
            // Port 0 picks a free port, bound to loopback only, with a backlog of 5.
            server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            Files.writeString(PORT_FILE, Integer.toString(server.getLocalPort()));
        } catch (IOException e) {
            log.warn("Could not listen for other launches", e);
            return;
        }
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket client = server.accept();
                     InputStream in = client.getInputStream()) {
                    // readNBytes waits for 16 bytes or end of stream. The sender closes after
                    // writing "show", so the read yields exactly those 4 bytes.
                    client.setSoTimeout(2000);
                    String message = new String(in.readNBytes(16), StandardCharsets.US_ASCII);
                    if (SHOW.equals(message)) {
                        requestShow();
                    }
                } catch (IOException e) {
                    log.debug("Ignored a bad message from another launch", e);
                }
            }
        }, "single-instance");
        thread.setDaemon(true);
        thread.start();
    }
}
