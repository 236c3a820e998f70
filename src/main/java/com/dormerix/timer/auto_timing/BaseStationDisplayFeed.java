package com.dormerix.timer.auto_timing;

import com.dormerix.model.SplitTimeSchema;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Composes the base station's table snapshot.
 *
 * It lists runs whose state is "S" (started, not yet finished) as active rows,
 * then briefly flashes recently-finished runs, up to {@link #MAX_ROWS} rows.
 * Source of truth is the EventState's runResults.
 *
 * With row keys enabled, every row gets a per-run key (1..65535, 0 = not
 * selectable) appended as its last field, so taps on the panel can identify
 * the run. A run keeps its key while it is active; keys of runs that are no
 * longer active are released. Taps are resolved back to a run via
 * resolveRowKey.
 */
public class BaseStationDisplayFeed {
    /**
     * Caps the rows in one snapshot, not the STATE count, which includes every active run.
     */
    private static final int MAX_ROWS = 8;
    /**
     * A finished run flashes for up to 5000 ms after recordFinish.
     */
    private static final long FINISH_FLASH_MS = 5000;

    /** Lowest base station protocol version that gets row keys. */
    private static final int MIN_VERSION_FOR_ROW_KEYS = 5;
    private static final int MAX_ROW_KEY = 0xFFFF;

    private final EventState eventState;
    private volatile TimingInterface timingInterface;

    /** Runs that just finished, to flash briefly before dropping off. */
    private final Map<UIRunResult, Long> finishedAt = new IdentityHashMap<>();

    /** Per-run row keys (last field of a row), pinned while the run is active. */
    private final Map<UIRunResult, Integer> rowKeys = new IdentityHashMap<>();
    private int nextRowKey = 1;

    public BaseStationDisplayFeed(EventState eventState) {
        this.eventState = eventState;
    }

    public void setTimingInterface(TimingInterface timingInterface) {
        this.timingInterface = timingInterface;
    }

    /** Call when a run finishes so it flashes briefly. */
    public void recordFinish(UIRunResult runResult) {
        if (runResult != null) {
            finishedAt.put(runResult, System.currentTimeMillis());
        }
    }

    /**
     * Build the snapshot and push it to the base station, if one is connected
     * and has a display.
     */
    public void sendSnapshot() {
        // Read the volatile field once, so the null check and the send use the same interface even
        // if it is swapped concurrently.
        TimingInterface timingInterface = this.timingInterface;
        if (timingInterface == null || !timingInterface.baseStationHasDisplay) {
            return;
        }
        // Only firmware that understands row keys gets them.
        boolean withRowKeys = timingInterface.baseStationProtocolVersion >= MIN_VERSION_FOR_ROW_KEYS;
        timingInterface.sendBaseStationCommand(buildSnapshot(withRowKeys));
    }

    /**
     * Resolve a row key from a panel tap back to its run, or null when the key
     * is unknown or its run is no longer running.
     */
    public UIRunResult resolveRowKey(int rowKey) {
        // A key still held by a run that finished since the last keyed snapshot resolves to null,
        // because keys are released only when a keyed snapshot is built.
        for (Map.Entry<UIRunResult, Integer> entry : rowKeys.entrySet()) {
            if (entry.getValue() == rowKey) {
                UIRunResult run = entry.getKey();
                boolean stillRunning = "S".equals(run.getState()) && run.getDurationMs() == null
                        && eventState.runResults != null && eventState.runResults.contains(run);
                return stillRunning ? run : null;
            }
        }
        return null;
    }

    String buildSnapshot() {
        return buildSnapshot(false);
    }

    /**
     * Build one snapshot line: active (S) rows before flashing-finished rows.
     */
    String buildSnapshot(boolean withRowKeys) {
        long now = System.currentTimeMillis();

        List<UIRunResult> active = new ArrayList<>();
        int activeCount = 0;
        if (eventState.runResults != null) {
            for (UIRunResult run : eventState.runResults) {
                // A run is active only while in state S with no duration yet; a duration marks it
                // finished even if the state still reads S.
                if ("S".equals(run.getState()) && run.getDurationMs() == null) {
                    active.add(run);
                    activeCount++;
                }
            }
        }
        // Longest-running first; ties keep the runResults order.
        active.sort(Comparator.comparingLong(UIRunResult::getLiveElapsedMS).reversed());

        // Pin row keys to runs: drop keys of runs no longer active, then give a
        // key to any run that became active since the last snapshot.
        if (withRowKeys) {
            // Release first, so allocateRowKey below can hand out keys just freed.
            rowKeys.keySet().removeIf(run -> !active.contains(run));
            for (UIRunResult run : active) {
                if (!rowKeys.containsKey(run)) {
                    rowKeys.put(run, allocateRowKey());
                }
            }
        }

        // Flash recently-finished runs that are no longer listed as active.
        List<UIRunResult> flashing = new ArrayList<>();
        Iterator<Map.Entry<UIRunResult, Long>> it = finishedAt.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UIRunResult, Long> entry = it.next();
            // Entries leave the map only here, so they stay until a snapshot runs; recording the
            // same run again restarts its window.
            if (now - entry.getValue() > FINISH_FLASH_MS) {
                it.remove(); // aged out
                continue;
            }
            UIRunResult run = entry.getKey();
            // A run still active, or without a duration, stays in the map but is not shown.
            if (run.getDurationMs() != null && !active.contains(run)) {
                flashing.add(run);
            }
        }

        StringBuilder sb = new StringBuilder(64);
        // Line shape: STATE:<active count>, then per row |<R or F>,<ms>,<label>,<latest
        // split>,<finish time>[,<row key>]. Example: STATE:1|R,41230,#?,0:20.10,
        sb.append("STATE:").append(activeCount);
        int sent = 0;

        for (UIRunResult run : active) {
            if (sent >= MAX_ROWS) break;
            appendRow(sb, 'R', run.getLiveElapsedMS(), run);
            if (withRowKeys) sb.append(',').append(rowKeys.get(run));
            sent++;
        }
        for (UIRunResult run : flashing) {
            if (sent >= MAX_ROWS) break;
            Integer durationMs = run.getDurationMs();
            appendRow(sb, 'F', durationMs != null ? durationMs : 0, run);
            // Finished rows get key 0: they cannot be selected.
            if (withRowKeys) sb.append(",0");
            sent++;
        }
        return sb.toString();
    }

    /** Next row key in 1..65535, wrapping around, that is not in use. */
    private int allocateRowKey() {
        // Never returns 0 or a key still held by a run; wraps from 65535 back to 1.
        while (true) {
            int key = nextRowKey;
            nextRowKey = (nextRowKey >= MAX_ROW_KEY) ? 1 : nextRowKey + 1;
            if (!rowKeys.containsValue(key)) return key;
        }
    }

    private void appendRow(StringBuilder sb, char state, long liveMs, UIRunResult run) {
        // Negative elapsed times are shown as 0.
        long displayedMs = Math.max(0, liveMs);
        String car = sanitize(labelFor(run));
        String split = sanitize(latestSplit(run));
        // Only finished rows carry a formatted time; active rows leave the field empty but keep
        // the comma, so every row has the same field count.
        String finish = state == 'F' ? formatTime((int) displayedMs) : "";
        sb.append('|').append(state).append(',').append(displayedMs)
                .append(',').append(car).append(',').append(split)
                .append(',').append(finish);
    }

    /** Vehicle number and driver name, or "#?" when neither is known. */
    private String labelFor(UIRunResult run) {
        UIEventEntry entry = run.getEntry(eventState);
        if (entry == null) return "#?";
        StringBuilder sb = new StringBuilder();
        String number = entry.getVehicleNumberDisplay();
        if (number != null && !number.isEmpty()) {
            sb.append(number);
        }
        String driver = entry.getDriverName(eventState);
        if (driver != null && !driver.isEmpty()) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(driver);
        }
        return sb.length() > 0 ? sb.toString() : "#?";
    }

    private String latestSplit(UIRunResult run) {
        List<SplitTimeSchema> splits = run.realSplits();
        // No splits, or a last split without ms, leaves the field empty.
        if (splits == null || splits.isEmpty()) return "";
        Integer ms = splits.get(splits.size() - 1).getMs();
        return ms != null ? formatTime(ms) : "";
    }

    /** Keep the line protocol parseable: no commas, pipes or line breaks. */
    static String sanitize(String value) {
        if (value == null) return "";
        // Replaced by spaces and then trimmed, so null or blank input becomes an empty field.
        return value.replaceAll("[,|\\r\\n]", " ").trim();
    }

    /** Formats milliseconds as "m:ss.cc". */
    static String formatTime(int milliseconds) {
        int ms = Math.max(0, milliseconds);
        // Example: 83456 ms gives 45 centiseconds and 83 s, that is 1 min 23 s, so 1:23.45.
        // Minutes are not capped.
        int centiseconds = (ms / 10) % 100;
        int totalSeconds = ms / 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;
        return String.format("%d:%02d.%02d", minutes, seconds, centiseconds);
    }
}
