/*
 * Covers the Settings page through its form controls, each found by its row label. Saving writes
 * settings.json and reconnects, and a new context reads the file back, correcting some of its
 * values. Test Connection is tried with each token outcome and answers in the label beside its
 * button. The printer test registers a printer with Java's print service lookup to check the
 * default quality, then refreshes the printer list.
 */
package com.obvario.desktopapp;

import com.obvario.desktopapp.model.AppSettings;
import com.obvario.desktopapp.service.SettingsService;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.standard.PrintQuality;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

import static com.obvario.desktopapp.PaidStandIn.PAID;
import static com.obvario.desktopapp.PaidStandIn.UNPAID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsTest extends AppTestSupport {

    @Test
    void savesThePageAndReconnectsAndReadsItBackInANewContext() throws Exception {
        start();
        Parent root = createContent();
        show(root, "Settings");
        onFx(() -> {
            // The token is typed with surrounding spaces; the reloaded token equals PAID, so
            // saving trims them.
            field(root, "Token", PasswordField.class).setText(" " + PAID + " ");
            field(root, "Copies", Spinner.class).getValueFactory().setValue(3);
            field(root, "Pages", TextField.class).setText("1-2");
            // The fields are set in one FX call; Save Settings then stores them and reconnects
            // with the new token.
            field(root, "Pages / Sheet", ComboBox.class).setValue(4);
            return null;
        });
        click(root, "Save Settings");
        awaitConnection("Connected");
        // The context is closed so the file can be changed and read by a fresh start; the
        // AfterEach closes the second context.
        context.close();

        Path file = DATA.resolve("settings.json");
        // Edits the saved file as text: copies becomes 0 and an apiBaseUrl is added as the first
        // field. The copies pattern only matches if the saved JSON puts a space on each side of
        // the colon.
        Files.writeString(file, Files.readString(file).replaceFirst("\"copies\" : 3", "\"copies\" : 0")
                .replaceFirst("\\{", "{\"apiBaseUrl\":\"http://elsewhere\","));
        start();
        AppSettings settings = bean(SettingsService.class).load();
        assertEquals(PAID, settings.getToken());
        assertEquals("1-2", settings.getPageRanges());
        assertEquals(4, settings.getPagesPerSheet());
        // The stored 0 copies loads as 1. The apiBaseUrl written into the file gives way to the
        // one passed as an argument by start.
        assertEquals(1, settings.getCopies());
        assertEquals("http://localhost:" + server.httpPort(), settings.getApiBaseUrl());
    }

    @Test
    void testsTheTokenInTheField() throws Exception {
        start();
        Parent root = createContent();
        show(root, "Settings");
        assertEquals("Connected to Paid Shop.", testConnection(root, PAID));
        assertEquals("Desktop printing is part of the \"Basic Plan + Desktop Printing App\".", testConnection(root, UNPAID));
        assertEquals("The token was revoked or replaced. Enter the token shown in the app settings.",
                testConnection(root, "unknown-token"));
        // A token made only of a space counts as no token.
        assertEquals("Enter the token first.", testConnection(root, " "));
    }

    @Test
    void refreshesThePrintersAndPrefersNormalQualityInAnyCase() throws Exception {
        // Java lists no qualities for CUPS printers, so this one stands for a printer that does.
        PrintService qualityPrinter = (PrintService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PrintService.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getName" -> "Quality Printer";
                    case "getSupportedAttributeValues" -> args[0] == PrintQuality.class
                            ? new PrintQuality[] {PrintQuality.DRAFT, PrintQuality.NORMAL, PrintQuality.HIGH} : null;
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> null;
                });
        // Registering it adds it to the printers Java looks up, so the saved printerName can
        // select it.
        PrintServiceLookup.registerService(qualityPrinter);
        Files.createDirectories(DATA);
        Files.writeString(DATA.resolve("settings.json"), "{\"printerName\":\"Quality Printer\"}");
        start();
        Parent root = createContent();
        show(root, "Settings");
        // With draft, normal and high on offer and no quality saved, the page picks normal.
        assertEquals("normal", field(root, "Quality", ComboBox.class).getValue());

        click(root, "Refresh Printers");
        assertTrue(field(root, "Printer", ComboBox.class).getItems().contains("PDF"));
        onFx(() -> {
            field(root, "Printer", ComboBox.class).setValue("PDF");
            return null;
        });
        // Selecting PDF fills the paper sizes from that printer.
        assertTrue(field(root, "Paper Size", ComboBox.class).getItems().contains("iso-a4"));
    }

    private String testConnection(Parent root, String token) throws Exception {
        Label feedback = onFx(() -> {
            field(root, "Token", PasswordField.class).setText(token);
            Button test = find(root, Button.class, button -> "Test Connection".equals(button.getText()));
            test.fire();
            // The answer is read from the first Label in the VBox that holds the button.
            return (Label) ((VBox) test.getParent()).getChildren().stream().filter(Label.class::isInstance).findFirst().orElseThrow();
        });
        // The label starts with "Testing" while the check runs.
        await("the answer", () -> !feedback.getText().startsWith("Testing"));
        return feedback.getText();
    }
}
