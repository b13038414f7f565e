package com.obvario.desktopapp;

import java.util.Arrays;

import javafx.application.Application;

/**
 * Plain-main entry point that checks for a running instance and then starts
 * the JavaFX application.
 */
public final class DesktopAppLauncher {

    private DesktopAppLauncher() {
    }

    public static void main(String[] args) {
        boolean startMinimized = Arrays.asList(args).contains("--minimized");
        // A normal launch asks the running instance to come to the front, while a --minimized
        // launch just exits quietly.
        if (!SingleInstance.acquire(!startMinimized)) {
            return; // another instance is already running
        }
        Application.launch(JavaFxSpringBootApplication.class, args);
    }
}
