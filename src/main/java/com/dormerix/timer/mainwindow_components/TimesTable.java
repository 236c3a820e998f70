/*
 * A VBox with a row of three status labels above a TableView whose items are the event's own run
 * list, so runs added to that list appear as rows. Each cell's text is computed from its
 * UIRunResult when the cell is rendered, so changes inside a run, such as live elapsed time, show
 * only after refresh or reRenderResult. The on-course count is taken from the run list, while the
 * started count is whatever setTimingStats last supplied.
 */
package com.dormerix.timer.mainwindow_components;

import com.dormerix.model.SplitTimeSchema;
import com.dormerix.timer.auto_timing.TimingStats;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timing_core.lib.TimeFormat;

import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The event's runs with the timer's connection status, the cars on course and the last message.
 */
public class TimesTable extends VBox {
    private final EventState eventState;
    private final TableView<UIRunResult> table;
    private final Label statusLabel = new Label();
    private final Label onCourseLabel = new Label();
    private final Label messageLabel = new Label();
    /**
     * Zero until setTimingStats is first called.
     */
    private int carsStartedCount;

    /** When true, scrollTo follows the runs being timed. */
    public boolean enableAutoScroll = true;

    public TimesTable(EventState eventState) {
        this.eventState = eventState;
        // The list itself is passed, so runResults must be an ObservableList for rows to follow
        // changes.
        table = new TableView<>(eventState.runResults);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        // A run with no queue order shows a blank cell.
        table.getColumns().add(column("Queue", rr -> rr.getQueueOrder() != null ? rr.getQueueOrder().toString() : ""));
        table.getColumns().add(column("Car", rr -> rr.toReadable(eventState)));
        table.getColumns().add(column("State", UIRunResult::getState));
        table.getColumns().add(column("Time", TimesTable::timeText));
        // Each real split's ms in seconds, with a blank for a null ms, joined by spaces.
        table.getColumns().add(column("Splits", rr -> rr.realSplits().stream()
                .map(SplitTimeSchema::getMs).map(ms -> ms != null ? TimeFormat.toSeconds(ms) : "")
                .collect(Collectors.joining(" "))));
        statusLabel.setId("timerStatus");
        onCourseLabel.setId("onCourse");
        messageLabel.setId("timingMessage");
        HBox status = new HBox(20, statusLabel, onCourseLabel, messageLabel);
        VBox.setVgrow(table, Priority.ALWAYS);
        getChildren().addAll(status, table);
        updateCarCountOnCourse();
    }

    private static TableColumn<UIRunResult, String> column(String title, Function<UIRunResult, String> text) {
        TableColumn<UIRunResult, String> column = new TableColumn<>(title);
        // The wrapper holds a string computed once per cell update; it does not observe later
        // changes to the run.
        column.setCellValueFactory(cell -> new ReadOnlyStringWrapper(text.apply(cell.getValue())));
        return column;
    }

    /** The duration, or the live elapsed time while on course. */
    private static String timeText(UIRunResult rr) {
        // A recorded duration always wins. Otherwise the live time is shown only in state "S" with
        // a non-negative elapsed value. Example: no duration, state "S", elapsed 12345 ms, so the
        // cell shows TimeFormat.toSeconds(12345).
        if (rr.getDurationMs() != null) {
            return TimeFormat.toSeconds(rr.getDurationMs());
        }
        long live = rr.getLiveElapsedMS();
        return "S".equals(rr.getState()) && live >= 0 ? TimeFormat.toSeconds((int) live) : "";
    }

    public UIRunResult getSelectedRun() {
        return table.getSelectionModel().getSelectedItem();
    }

    public void setAutoTimingStatus(boolean connected) {
        statusLabel.setText(connected ? "Timer connected" : "Timer not connected");
    }

    public void setMessage(String message) {
        messageLabel.setText(message);
    }

    /**
     * Refreshes every row, not only the given run.
     */
    public void reRenderResult(UIRunResult rr) {
        table.refresh();
    }

    public void scrollTo(UIRunResult rr) {
        table.scrollTo(rr);
    }

    public void scrollBottom() {
        // The guard keeps an empty table from being scrolled to index -1.
        if (!table.getItems().isEmpty()) {
            table.scrollTo(table.getItems().size() - 1);
        }
    }

    public void refresh() {
        table.refresh();
    }

    /** Counts the runs on course again. */
    public void updateCarCountOnCourse() {
        // A run counts as on course when its state is "S" and it has no duration. Example: three
        // runs in "S", one of them with a duration, gives "On course: 2".
        long onCourse = eventState.runResults.stream()
                .filter(rr -> "S".equals(rr.getState()) && rr.getDurationMs() == null).count();
        onCourseLabel.setText("On course: " + onCourse + ", started: " + carsStartedCount);
    }

    /** Shows the started count, held starts included. */
    public void setTimingStats(TimingStats stats) {
        // Stored first so the rebuilt label shows the new started count.
        carsStartedCount = stats.carsStartedCount;
        updateCarCountOnCourse();
    }
}
