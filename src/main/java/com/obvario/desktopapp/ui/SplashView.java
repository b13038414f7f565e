/*
 * Builds and animates a borderless, transparent splash window: a shadowed, rounded card with logo,
 * title, subtitle, an indeterminate progress bar, a status label and the version. The constructor
 * lays everything out but shows nothing; show fades and scales the window in, and close fades it
 * out before closing the stage. show must run before close, because close stops the fade-in
 * animation that show stores.
 */
package com.obvario.desktopapp.ui;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class SplashView {

    private final Stage stage;
    private final Label statusLabel;
    /**
     * Set only by show; close calls stop on it.
     */
    private ParallelTransition fadeIn;

    public SplashView(Image icon, String version) {
        // A transparent stage plus the transparent scene fill and wrapper background let the
        // rounded corners and shadow show over the desktop.
        this.stage = new Stage(StageStyle.TRANSPARENT);
        this.statusLabel = new Label("Starting…");

        ImageView logoView = new ImageView(icon);
        // With the ratio preserved, the width scales to match the 96 px height.
        logoView.setFitHeight(96);
        logoView.setPreserveRatio(true);
        logoView.setSmooth(true);

        Label title = new Label("QPC CourierPrint");
        title.setStyle(
            "-fx-font-size: 28px; -fx-font-family: 'DejaVu Sans'; -fx-font-weight: bold; "
            + "-fx-text-fill: #2f3a36;");

        Label subtitle = new Label("Automatic voucher printing for the QPC Courier Voucher apps");
        subtitle.setStyle("-fx-font-size: 13px; -fx-text-fill: #5d6a65;");

        ProgressBar progress = new ProgressBar(ProgressBar.INDETERMINATE_PROGRESS);
        progress.setPrefWidth(220);
        progress.setPrefHeight(4);
        progress.setStyle(
            "-fx-accent: #889690; "
            + "-fx-control-inner-background: rgba(136,150,144,0.18); "
            + "-fx-background-color: transparent; "
            + "-fx-background-insets: 0; "
            + "-fx-padding: 0;");

        statusLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #5d6a65;");

        Region gap = new Region();
        gap.setMinHeight(18);

        // Each child is 8 px apart; the gap region adds at least 18 px more above the progress
        // bar.
        VBox center = new VBox(8, logoView, title, subtitle, gap, progress, statusLabel);
        center.setAlignment(Pos.CENTER);

        Label versionLabel = new Label("Version " + version);
        versionLabel.setStyle("-fx-font-size: 10px; -fx-text-fill: #8a9590;");
        StackPane.setAlignment(versionLabel, Pos.BOTTOM_RIGHT);
        // Keeps the version label 16 px from the card's right edge and 12 px from its bottom, over
        // the centered content.
        StackPane.setMargin(versionLabel, new Insets(0, 16, 12, 0));

        StackPane card = new StackPane(center, versionLabel);
        // With the wrapper's 32 px padding on each side, the scene is about 524 by 384 px.
        card.setPrefSize(460, 320);
        card.setStyle(
            "-fx-background-color: linear-gradient(to bottom right, #f4efe6, #dbe8e8); "
            + "-fx-background-radius: 14; "
            + "-fx-border-color: rgba(136,150,144,0.45); "
            + "-fx-border-radius: 14;");
        // Blur radius 28 with an 8 px downward offset, which the 32 px padding below leaves room
        // for.
        DropShadow shadow = new DropShadow(28, 0, 8, Color.rgb(0, 0, 0, 0.28));
        card.setEffect(shadow);

        // Margin around the card so the shadow has room to render without being clipped.
        StackPane wrapper = new StackPane(card);
        wrapper.setPadding(new Insets(32));
        wrapper.setStyle("-fx-background-color: transparent;");

        Scene scene = new Scene(wrapper);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);
        stage.setTitle("QPC CourierPrint");
        stage.getIcons().add(icon);
        stage.centerOnScreen();
    }

    public void show() {
        Parent wrapper = stage.getScene().getRoot();
        // Starting at zero opacity keeps the full window from flashing before the fade begins.
        wrapper.setOpacity(0);
        stage.show();

        // With no start value the fade starts from the current opacity, 0 here, and reaches 1 in
        // 300 ms.
        FadeTransition fade = new FadeTransition(Duration.millis(300), wrapper);
        fade.setToValue(1.0);

        ScaleTransition scale = new ScaleTransition(Duration.millis(300), wrapper);
        // The window grows from 96 % to full size over the same 300 ms as the fade, easing out.
        scale.setFromX(0.96);
        scale.setFromY(0.96);
        scale.setToX(1.0);
        scale.setToY(1.0);
        scale.setInterpolator(Interpolator.EASE_OUT);

        fadeIn = new ParallelTransition(fade, scale);
        fadeIn.play();
    }

    public void close() {
        // Fades from the current opacity, so closing in the middle of the fade-in does not jump
        // back to full. The fade-in stops first, so the two never set the opacity at once.
        fadeIn.stop();
        FadeTransition fadeOut = new FadeTransition(Duration.millis(250), stage.getScene().getRoot());
        fadeOut.setToValue(0);
        // The stage closes only when the 250 ms fade has finished.
        fadeOut.setOnFinished(event -> stage.close());
        fadeOut.play();
    }
}
