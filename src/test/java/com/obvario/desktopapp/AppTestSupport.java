package com.obvario.desktopapp;

import com.obvario.desktopapp.service.ProcessingStatusService;
import com.obvario.desktopapp.ui.MainView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.GridPane;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * What the tests share: the JavaFX toolkit, the server stand-in on free ports with the plan given
 * to {@link PaidStandIn#PAID}, a clean data folder under user.home (a folder under target/), and
 * the Spring context started as {@link JavaFxSpringBootApplication} starts it.
 */
abstract class AppTestSupport {

    static final Path DATA = Path.of(System.getProperty("user.home"), ".acs-desktop-app");
    /** cups-pdf writes the sheets into the printing user's ~/PDF. */
    static final Path PRINTED = Path.of(System.getenv("HOME"), "PDF");

    static PaidStandIn server;
    ConfigurableApplicationContext context;

    @BeforeAll
    static void startShared() throws Exception {
        try {
            Platform.startup(() -> Platform.setImplicitExit(false));
        } catch (IllegalStateException alreadyStarted) {
            // One toolkit serves every test class.
        }
        server = new PaidStandIn();
        server.start(0, 0);
    }

    @AfterAll
    static void stopShared() throws Exception {
        server.stop();
    }

    @BeforeEach
    void cleanData() throws IOException {
        if (Files.exists(DATA)) {
            try (Stream<Path> files = Files.walk(DATA)) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
    }

    @AfterEach
    void closeContext() {
        if (context != null) {
            context.close();
        }
    }

    /** Starts the context with the server addresses of the stand-in, plus the given arguments. */
    ConfigurableApplicationContext start(String... args) {
        List<String> all = new ArrayList<>(List.of(
                "--client.defaults.api-base-url=http://localhost:" + server.httpPort(),
                "--client.defaults.websocket-url=ws://localhost:" + server.socketPort() + "/api/desktop/socket"));
        all.addAll(List.of(args));
        context = new SpringApplicationBuilder(AppConfiguration.class).headless(false).run(all.toArray(String[]::new));
        return context;
    }

    /** Starts the context with the token saved in the settings. */
    ConfigurableApplicationContext startWithToken(String token, String... args) throws IOException {
        Files.createDirectories(DATA);
        Files.writeString(DATA.resolve("settings.json"), "{\"token\":\"" + token + "\",\"printerName\":\"PDF\"}");
        return start(args);
    }

    <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    /** Builds the main window's content as the application does, in a scene, with its skins. */
    Parent createContent() throws Exception {
        return onFx(() -> {
            Parent root = bean(MainView.class).createContent(null);
            new Scene(root);
            root.applyCss();
            return root;
        });
    }

    /** Opens a page of the main window by its task bar button. */
    static void show(Parent root, String page) throws Exception {
        onFx(() -> {
            find(root, ToggleButton.class, button -> page.equals(button.getText())).fire();
            return null;
        });
    }

    /** Fires a button by its text. */
    static void click(Parent root, String text) throws Exception {
        onFx(() -> {
            find(root, Button.class, button -> text.equals(button.getText())).fire();
            return null;
        });
    }

    static <T> T onFx(Callable<T> action) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return action.call();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable error) {
                result.completeExceptionally(error);
            }
        });
        return result.get();
    }

    /** The first node of the type under the root that matches, after a CSS pass. */
    static <T extends Node> T find(Parent root, Class<T> type, Predicate<T> test) throws Exception {
        return onFx(() -> {
            root.applyCss();
            return find0(root, type, test);
        });
    }

    private static <T extends Node> T find0(Node node, Class<T> type, Predicate<T> test) {
        if (type.isInstance(node) && test.test(type.cast(node))) {
            return type.cast(node);
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                T found = find0(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The control in a form's row, found by the row's label. */
    static <T extends Node> T field(Parent root, String label, Class<T> type) throws Exception {
        Label rowLabel = find(root, Label.class, candidate -> label.equals(candidate.getText()));
        GridPane grid = (GridPane) rowLabel.getParent();
        return type.cast(grid.getChildren().stream()
                .filter(node -> GridPane.getRowIndex(node).equals(GridPane.getRowIndex(rowLabel)) && node != rowLabel)
                .findFirst().orElseThrow());
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** Waits for Home's connection status. */
    void awaitConnection(String expected) throws InterruptedException {
        ProcessingStatusService status = bean(ProcessingStatusService.class);
        await(expected, () -> status.getConnectionStatus().equals(expected));
    }

    /** Waits for the newest Recent Activity entry to carry these details. */
    void awaitActivity(String details) throws InterruptedException {
        ProcessingStatusService status = bean(ProcessingStatusService.class);
        await(details, () -> !status.getRecentJobs().isEmpty()
                && details.equals(status.getRecentJobs().get(0).details()));
    }

    static byte[] pdf(int pages) throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage());
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    static Path pdfFile(int pages) throws IOException {
        Path file = Files.createTempFile("test-", ".pdf");
        Files.write(file, pdf(pages));
        return file;
    }

    /**
     * Runs the action and waits for the PDF printer's output of the job that it prints. Jobs that
     * earlier tests left in CUPS are let finish first, so their output is not taken for this one's.
     */
    static Path printed(Callable<?> action) throws Exception {
        Files.createDirectories(PRINTED);
        await("the earlier print jobs", AppTestSupport::noJobsInCups);
        Set<Path> before = list();
        action.call();
        Path[] found = new Path[1];
        await("the printed sheets", () -> {
            found[0] = list().stream().filter(file -> !before.contains(file) && pages(file) > 0).findFirst().orElse(null);
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean noJobsInCups() {
        try {
            Process lpstat = new ProcessBuilder("lpstat", "-o").redirectErrorStream(true).start();
            return lpstat.getInputStream().readAllBytes().length == 0 && lpstat.waitFor() == 0;
        } catch (IOException | InterruptedException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static Set<Path> list() {
        try (Stream<Path> files = Files.list(PRINTED)) {
            return files.collect(Collectors.toSet());
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** The page count of a PDF, or 0 while it can't be read yet. */
    static int pages(Path pdf) {
        try (PDDocument document = Loader.loadPDF(pdf.toFile())) {
            return document.getNumberOfPages();
        } catch (IOException exception) {
            return 0;
        }
    }
}
