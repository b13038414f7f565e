/*
 * Starts the context with the packaged application.properties and builds the main window. It then
 * checks that the bundled font loads, that the task bar has its page buttons and that the About
 * page shows the version.
 */
package com.obvario.desktopapp;

import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.text.Font;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;

class StartupTest extends AppTestSupport {

    @Test
    void startsWithTheShippedPropertiesAndBuildsTheWindow() throws Exception {
        // loadFont returns null when the resource cannot be loaded as a font.
        assertNotNull(Font.loadFont(getClass().getResourceAsStream("/fonts/DejaVuSans-Bold.ttf"), 12));
        start();
        Parent root = createContent();
        for (String page : new String[] {"Home", "Print Log", "Settings"}) {
            assertNotNull(find(root, ToggleButton.class, button -> page.equals(button.getText())), page);
        }
        show(root, "About");
        // The version comes from the pom through application.properties.
        assertNotNull(find(root, Label.class, label -> "Version 1.0.0".equals(label.getText())));
    }
}
