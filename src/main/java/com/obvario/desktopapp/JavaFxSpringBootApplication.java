/*
 * Starts the JavaFX window while the Spring context boots on a background daemon thread, and shows
 * a splash screen unless the app was launched with --minimized. When startup succeeds, the
 * MainView bean builds a scene sized to the primary screen, and SingleInstance is given the action
 * that brings this window forward for later launches. When startup fails, the splash closes, an
 * error dialog shows the root cause, and the app exits. The context is kept in a field so that
 * stop() can close it.
 */
package com.obvario.desktopapp;

import com.obvario.desktopapp.ui.MainView;
import com.obvario.desktopapp.ui.SplashView;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Profiles;

public class JavaFxSpringBootApplication extends Application {

    private ConfigurableApplicationContext applicationContext;

    @Override
    public void start(Stage stage) {
        Font.loadFont(getClass().getResourceAsStream("/fonts/DejaVuSans-Bold.ttf"), 12);

        Image icon = new Image(getClass().getResourceAsStream("/images/qpc-logo.png"));
        // A --minimized launch skips the splash and starts with the window iconified;
        // a normal launch shows the splash right away.
        boolean startMinimized = getParameters().getRaw().contains("--minimized");
        // With --minimized, splash stays null; later code reads it only on paths where it is
        // non-null.
        SplashView splash = startMinimized ? null : new SplashView(icon, readVersion());
        if (splash != null) {
            splash.show();
        }

        Task<ConfigurableApplicationContext> startupTask = new Task<>() {
            @Override
            protected ConfigurableApplicationContext call() {
                // Runs on the startup thread; Task fires the succeeded and failed handlers on the
                // FX thread, so those handlers may touch the stage.
                return new SpringApplicationBuilder(AppConfiguration.class)
                        .headless(false)
                        .run(getParameters().getRaw().toArray(new String[0]));
            }
        };

        startupTask.setOnSucceeded(event -> {
            applicationContext = startupTask.getValue();
            MainView mainView = applicationContext.getBean(MainView.class);

            // Fit the window to the visible area of the primary screen.
            Rectangle2D screen = Screen.getPrimary().getVisualBounds();
            // For example, a 1366x728 visible area gives 900x640, and an 800x600 area gives
            // 760x540 with minimum 760x520.
            double sceneWidth = Math.min(900, screen.getWidth() - 40);
            double sceneHeight = Math.min(640, screen.getHeight() - 60);
            Scene scene = new Scene(mainView.createContent(getHostServices()), sceneWidth, sceneHeight);
            stage.setScene(scene);
            boolean dev = applicationContext.getEnvironment().acceptsProfiles(Profiles.of("dev"));
            stage.setTitle(dev ? "QPC CourierPrint (dev)" : "QPC CourierPrint");
            stage.getIcons().add(icon);
            stage.setMinWidth(Math.min(760, sceneWidth));
            stage.setMinHeight(Math.min(520, sceneHeight));
            // A second launch asks the running instance to come back to the front.
            SingleInstance.setOnShowRequest(() -> Platform.runLater(() -> {
                // The request comes from the listener thread, so runLater moves it to the FX
                // thread; de-iconifying first lets show and toFront act on a visible window.
                stage.setIconified(false);
                stage.show();
                stage.toFront();
                stage.requestFocus();
            }));
            if (startMinimized) {
                // The window is shown iconified rather than left hidden.
                stage.setIconified(true);
                stage.show();
            } else {
                stage.show();
                // Width and height are read after show() so they hold the real window size when
                // centering.
                stage.setX(screen.getMinX() + (screen.getWidth() - stage.getWidth()) / 2);
                stage.setY(screen.getMinY() + (screen.getHeight() - stage.getHeight()) / 2);
                // Reached only when not minimized, so splash is non-null here.
                splash.close();
            }
        });

        startupTask.setOnFailed(event -> {
            if (splash != null) {
                splash.close();
            }
            showStartupError(startupTask.getException());
            Platform.exit();
        });

        Thread startupThread = new Thread(startupTask, "spring-startup");
        // As a daemon, this thread does not keep the JVM alive on its own.
        startupThread.setDaemon(true);
        startupThread.start();
    }

    @Override
    public void stop() {
        // Null if startup failed or has not finished yet.
        if (applicationContext != null) {
            applicationContext.close();
        }
        Platform.exit();
    }

    private void showStartupError(Throwable error) {
        // Walks to the innermost cause so the dialog shows the underlying message, not a
        // wrapper's.
        Throwable cause = error;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        // The path is only named in the message; nothing here reads it.
        Path log = Path.of(System.getProperty("user.home"), ".acs-desktop-app", "logs", "app.log");
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("QPC CourierPrint");
        alert.setHeaderText("QPC CourierPrint could not start");
        alert.setContentText(cause.getMessage() + "\n\nDetails are in " + log);
        alert.showAndWait();
    }

    /** The version from application.properties (app.version), or empty if unavailable. */
    private String readVersion() {
        // A missing resource gives a null stream, and load(null) throws NullPointerException,
        // which is caught and turned into an empty version.
        try (var in = getClass().getResourceAsStream("/application.properties")) {
            Properties props = new Properties();
            props.load(in);
            return props.getProperty("app.version", "");
        } catch (IOException | NullPointerException e) {
            return "";
        }
    }
}
