/*
 * Checks that only one program runs for a user.home. The test takes the single-instance lock
 * itself, then launches the program twice in child processes, and each must exit with status 0. A
 * plain launch asks this process to show its window; a launch with --minimized does not.
 */
package com.obvario.desktopapp;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SingleInstanceTest {

    private final AtomicInteger showRequests = new AtomicInteger();

    @Test
    void aSecondLaunchExitsAndAsksTheFirstToShowUnlessMinimized() throws Exception {
        // The test process holds the lock, so each child launch finds it taken.
        assertTrue(SingleInstance.acquire(true));
        SingleInstance.setOnShowRequest(showRequests::incrementAndGet);

        launch();
        AppTestSupport.await("the show request", () -> showRequests.get() == 1);

        launch("--minimized");
        // Half a second lets a show request from the minimized launch arrive, if one were sent.
        Thread.sleep(500);
        assertEquals(1, showRequests.get());
    }

    /** Launches the program in a second process with the same user.home; it must exit at once. */
    private void launch(String... args) throws Exception {
        // The child uses this JVM, its class path and the same user.home, so it looks for the same
        // lock.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + System.getProperty("user.home"),
                DesktopAppLauncher.class.getName());
        builder.command().addAll(List.of(args));
        Process process = builder.inheritIO().start();
        assertTrue(process.waitFor(20, TimeUnit.SECONDS), "the second launch did not exit");
        assertEquals(0, process.exitValue());
    }
}
