/*
 * Opens a small always-on-top window as soon as it is built and updates it from one connection
 * result: success closes it, and failure replaces the text and leaves the window open.
 */
package com.dormerix.timer.windows;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * Shown while the timer connects: closes when it is connected, says so when it could not be.
 */
public class ConnectingTimerDialog {
    private final Stage stage = new Stage();
    private final Label label = new Label("Connecting to timer...");

    public ConnectingTimerDialog() {
        // RulesTest finds this label by its id to read the failure text.
        label.setId("connectingStatus");
        StackPane root = new StackPane(label);
        root.setPadding(new Insets(20));
        stage.setTitle("Timer");
        stage.setScene(new Scene(root));
        stage.setAlwaysOnTop(true);
        stage.show();
    }

    public void onStatus(boolean connected) {
        if (connected) {
            stage.close();
        } else {
            label.setText("Could not connect to the timer.");
            // The resize is queued on the FX thread after the text change so the window grows to
            // fit the longer message.
            Platform.runLater(stage::sizeToScene);
        }
    }
}
