/*
 * Runs a JavaFX window that builds one EventState, a TimingManager and a TimesTable over it, and
 * wires each button to a TimingManager request or to the current timing interface. Settings come
 * from a JSON file. Changes reach the app through GlobalState's timingConfigEventBus: Connect
 * re-reads the file, sets the port, stores the new config and publishes it, and watchDisplays,
 * subscribed to that bus, starts showing display status from the new config's interface. queueCar
 * adds runs to the shared state, whose run list the table shows. A 250 ms timeline drives
 * timingManager.refresh for live times.
 */
package com.dormerix.timer;

import com.dormerix.model.CreateCompetitorSchema;
import com.dormerix.timer.auto_timing.AutoTimingConfig;
import com.dormerix.timer.auto_timing.DisplayStatus;
import com.dormerix.timer.auto_timing.TimingInterface;
import com.dormerix.timer.auto_timing.TimingManager;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Starts the timer window. Argument: the settings file (default auto-timing.json).
 */
public class Main {
    public static void main(String[] args) {
        // Application.launch returns only after the JavaFX application has exited; System.exit
        // then ends the process even if other non-daemon threads are still running.
        Application.launch(Window.class, args);
        System.exit(0);
    }

    /**
     * The settings file read into a config; null when there is none.
     */
    public static AutoTimingConfig readSettings(Path path) {
        // A missing file is not an error; callers treat null as having no config.
        if (!Files.exists(path)) {
            return null;
        }
        try {
            // Fields absent from the JSON stay null, which the config treats as unset, e.g. no
            // debounceTimeMS means no debounce.
            return new Gson().fromJson(Files.readString(path), AutoTimingConfig.class);
        } catch (IOException e) {
            Logger.log("Main", "Could not read settings " + path + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Queues the car with this number at the back of the queue: its entry is reused when the number
     * was queued before, else made with an unsaved competitor of the driver's name.
     */
    public static UIRunResult queueCar(EventState state, String number, String driver) {
        // Matches on the car number alone, so a car queued again reuses its entry and competitor.
        // The number must be non-null.
        UIEventEntry entry = state.entriesById.values().stream()
                .filter(e -> number.equals(e.vehicleNumber)).findFirst().orElse(null);
        if (entry == null) {
            // Random ids for the competitor and the entry. The competitor carries only the
            // driver's name. Its vehicle list is a mutable copy, so more vehicles can be added
            // later.
            ID competitorId = new ID(UUID.randomUUID().toString());
            state.competitorsById.put(competitorId,
                    new UICompetitor(new CreateCompetitorSchema().name(driver), competitorId));
            state.vehiclesByCompetitor.put(competitorId, new ArrayList<>(List.of(new UIVehicle(number))));
            entry = new UIEventEntry(new ID(UUID.randomUUID().toString()), competitorId, number);
            state.entriesById.put(entry.id, entry);
        }
        // runNumber ends one past this entry's highest run and queueOrder one past the highest
        // queue order of all runs; runs with no queue order are skipped. Example: the entry has
        // runs 1 and 2 and the queue orders are 3, 5 and null, giving run 3 at queue order 6. With
        // no runs, both stay 1.
        int runNumber = 1;
        int queueOrder = 1;
        for (UIRunResult rr : state.runResults) {
            if (entry.id.equals(rr.getEntryId())) {
                runNumber = Math.max(runNumber, rr.getRunNumber() + 1);
            }
            if (rr.getQueueOrder() != null) {
                queueOrder = Math.max(queueOrder, rr.getQueueOrder() + 1);
            }
        }
        UIRunResult run = new UIRunResult(entry.id, runNumber, queueOrder);
        // runResults is the list the table shows, so the new row appears there. The run is then
        // handed to AppEvent.addRunResult.
        state.runResults.add(run);
        AppEvent.addRunResult(run);
        return run;
    }

    public static class Window extends Application {
        private TimingManager timingManager;
        private TimesTable table;

        @Override
        public void start(Stage stage) {
            API.setup();
            List<String> args = getParameters().getRaw();
            // The first raw argument, else the default name; Connect re-reads this same path
            // later.
            Path settings = Paths.get(args.isEmpty() ? "auto-timing.json" : args.get(0));
            AutoTimingConfig config = readSettings(settings);
            // May be null when the file is missing or unreadable.
            GlobalState.getInstance().autoTimingConfig = config;

            EventState eventState = new EventState(1);
            timingManager = new TimingManager(eventState);
            table = new TimesTable(eventState);
            timingManager.addTable(table);
            // The startup config is watched directly; later configs reach watchDisplays through
            // the bus subscription below.
            if (config != null) {
                watchDisplays(config);
            }
            GlobalState.getInstance().timingConfigEventBus.subscribe(this::watchDisplays);

            TextField port = new TextField(config != null ? config.portPath : "");
            port.setPromptText("Port");
            Button connect = new Button("Connect");
            // Re-reading the file lets edits take effect on Connect; a missing file falls back to
            // an empty config. The port comes from the text field, trimmed. Because the interface
            // is cached per config, the newly published config makes its own interface on its
            // first getTimingInterface call; an empty port gives none.
            connect.setOnAction(e -> {
                AutoTimingConfig newConfig = readSettings(settings);
                if (newConfig == null) {
                    newConfig = new AutoTimingConfig();
                }
                newConfig.portPath = port.getText().trim();
                GlobalState.getInstance().autoTimingConfig = newConfig;
                GlobalState.getInstance().timingConfigEventBus.publish(newConfig);
            });

            TextField car = new TextField();
            car.setPromptText("Car number");
            TextField driver = new TextField();
            driver.setPromptText("Driver");
            Button queue = new Button("Queue");
            queue.setOnAction(e -> {
                // A car number is required; the driver may be empty.
                if (car.getText().trim().isEmpty()) {
                    table.setMessage("Enter a car number to queue.");
                    return;
                }
                queueCar(eventState, car.getText().trim(), driver.getText().trim());
                // The fields are cleared only after the run is queued.
                car.clear();
                driver.clear();
            });

            TextField splitNumber = new TextField("1");
            splitNumber.setPrefColumnCount(2);
            Button start = new Button("Start");
            start.setOnAction(e -> timingManager.requestManualStart());
            Button finish = new Button("Finish");
            finish.setOnAction(e -> timingManager.requestManualFinish());
            Button split = new Button("Split");
            split.setOnAction(e -> {
                try {
                    // A non-integer split number shows a message instead of throwing on the FX
                    // thread.
                    timingManager.requestManualSplit(Integer.parseInt(splitNumber.getText().trim()));
                } catch (NumberFormatException ex) {
                    table.setMessage("Split number must be a number.");
                }
            });

            Button ignoreStart = new Button("Ignore start");
            ignoreStart.setOnAction(e -> timingManager.requestIgnorePrevStart());
            Button ignoreFinish = new Button("Ignore finish");
            ignoreFinish.setOnAction(e -> timingManager.requestIgnorePrevFinish());
            Button ignoreLastTime = new Button("Ignore last time");
            ignoreLastTime.setOnAction(e -> {
                TimingInterface iface = currentInterface();
                if (iface != null) {
                    // The bus carries Void, so null is its only value. Nothing happens when no
                    // interface exists.
                    iface.ignoreLastTimeEventBus.publish(null);
                }
            });
            Button cancel = new Button("Cancel run");
            // getSelectedRun is null when no row is selected; the request receives it as is.
            cancel.setOnAction(e -> timingManager.requestCancelRun(table.getSelectedRun()));
            Button clear = new Button("Clear starts");
            clear.setOnAction(e -> timingManager.requestClearAllStarts());
            Button query = new Button("Query status");
            query.setOnAction(e -> {
                TimingInterface iface = currentInterface();
                if (iface != null) {
                    iface.queryDeviceStatus();
                }
            });

            FlowPane controls = new FlowPane(8, 8, port, connect, car, driver, queue, start, finish, splitNumber,
                    split, ignoreStart, ignoreFinish, ignoreLastTime, cancel, clear, query);
            stage.setScene(new Scene(new VBox(8, table, controls), 1000, 600));
            stage.setTitle("DormeRix timer");
            // The current interface is disconnected before the platform exits; launch then
            // returns, and main exits the process.
            stage.setOnCloseRequest(e -> {
                TimingInterface iface = currentInterface();
                if (iface != null) {
                    iface.disconnect();
                }
                Platform.exit();
            });
            stage.show();

            // Counts on-course times up.
            Timeline ticker = new Timeline(
                    new KeyFrame(Duration.millis(250), e -> timingManager.refresh()));
            // Runs on the FX thread every 250 ms until the platform exits.
            ticker.setCycleCount(Animation.INDEFINITE);
            ticker.play();
        }

        /**
         * Null when there is no config or its port is empty.
         */
        private TimingInterface currentInterface() {
            AutoTimingConfig config = timingManager.getTimingConfig();
            return config != null ? config.getTimingInterface() : null;
        }

        /** Shows the displays and split timers of the config's interface going online or offline. */
        private void watchDisplays(AutoTimingConfig config) {
            TimingInterface iface = config.getTimingInterface();
            if (iface != null) {
                // Example: a DISPLAY status with id D1 going online shows "Display D1 online"; a
                // SPLIT_TIMER status with id S2 going offline shows "Split timer S2 offline".
                iface.displayStatusEventBus.subscribe(status -> table.setMessage(
                        (status.type == DisplayStatus.StatusType.DISPLAY ? "Display " : "Split timer ")
                                + status.id + (status.online ? " online" : " offline")));
            }
        }
    }
}
