/*
 * Holds one event's data in memory: runs in an observable list, entries and competitors keyed by
 * ID, vehicles grouped per competitor, and timer diagnostics, which AppEvent.newTimerDiagnostic
 * appends. Recent timing events and messages sit in two deques capped at MAX_RECENT, with the
 * oldest dropped first. Raw timer records are appended one line each to a CSV file in logDir whose
 * name carries the event id.
 */
package com.dormerix.timer.state;

import com.dormerix.timer.Logger;
import com.dormerix.timer.auto_timing.RawTimeEventRecord;
import com.dormerix.timer.auto_timing.TimingEvent;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UITimerDiagnostic;
import com.dormerix.timer.objects.UIVehicle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The data of one event: its runs, entries and competitors, and what the timer reported.
 */
public class EventState {
    /** How many recent timing events and messages are kept in memory. */
    private static final int MAX_RECENT = 100;

    public final int eventId;
    /**
     * Observable so JavaFX views bound to it refresh when runs are added or removed; a run finds
     * its entry through entriesById with UIRunResult.getEntry.
     */
    public final ObservableList<UIRunResult> runResults = FXCollections.observableArrayList();
    public final Map<ID, UIEventEntry> entriesById = new HashMap<>();
    public final Map<ID, UICompetitor> competitorsById = new HashMap<>();
    public final Map<ID, List<UIVehicle>> vehiclesByCompetitor = new HashMap<>();
    public final List<UITimerDiagnostic> timerDiagnostics = new ArrayList<>();
    public final Deque<TimingEvent> recentTimingEvents = new ArrayDeque<>();
    public final Deque<String> recentTimingMessages = new ArrayDeque<>();
    /** Folder of the raw-time log file. */
    public Path logDir = Paths.get("");

    public EventState(int eventId) {
        this.eventId = eventId;
    }

    /**
     * Appends the record as one line to this event's raw-time log, raw-time-log-<eventId>.csv.
     */
    public synchronized void writeRawTimeEventLog(RawTimeEventRecord record) {
        try {
            // CREATE with APPEND makes the first record create the file and later ones add to its
            // end; synchronized stops two records written at the same moment from mixing in the
            // file.
            Files.writeString(logDir.resolve("raw-time-log-" + eventId + ".csv"), record.toLine() + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A failed write is only logged, so timing goes on without that line.
            Logger.log("EventState", "Could not write the raw-time log: " + e.getMessage());
        }
    }

    public void addRecentTimingEvent(TimingEvent evt) {
        addBounded(recentTimingEvents, evt);
    }

    public void addRecentTimingMessage(String message) {
        addBounded(recentTimingMessages, message);
    }

    /**
     * Adds at the tail and, once the size passes MAX_RECENT, drops the head: the 101st value
     * pushes out the first and leaves 100.
     */
    private static <T> void addBounded(Deque<T> recent, T value) {
        recent.addLast(value);
        if (recent.size() > MAX_RECENT) {
            recent.removeFirst();
        }
    }
}
