package com.dormerix.timer.objects;

import com.dormerix.model.SplitTimeSchema;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timing_core.dto.SplitType;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * One run of an entry. State "Q" is queued, "S" on course, "C" complete.
 */
public class UIRunResult {
    private final ID entryId;
    private final Integer runNumber;
    private String state;
    private Integer durationMs;
    private Integer queueOrder;
    private String when;
    private List<SplitTimeSchema> splitTimes = new ArrayList<>();
    private int pendingReRuns;
    private boolean scorable = true;

    /** Device time of the start applied to this run; 0 when none. */
    public long autoStartMs;
    /** Changed since it was last saved. */
    public boolean isPendingCommit;

    public UIRunResult(ID entryId, Integer runNumber, Integer queueOrder) {
        this.entryId = entryId;
        this.runNumber = runNumber;
        this.queueOrder = queueOrder;
        this.state = "Q";
        this.isPendingCommit = true;
    }

    public ID getEntryId() {
        return entryId;
    }

    public Integer getRunNumber() {
        return runNumber;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Integer getDurationMs() {
        return durationMs;
    }

    public void setDuration(Integer durationMs) {
        this.durationMs = durationMs;
    }

    public Integer getQueueOrder() {
        return queueOrder;
    }

    public void setQueueOrder(Integer queueOrder) {
        this.queueOrder = queueOrder;
    }

    public String getWhen() {
        return when;
    }

    public void setWhen(String when) {
        this.when = when;
    }

    public List<SplitTimeSchema> getSplitTimes() {
        return splitTimes;
    }

    public void setSplitTimes(List<SplitTimeSchema> splitTimes) {
        this.splitTimes = splitTimes;
    }

    public int getPendingReRuns() {
        return pendingReRuns;
    }

    public void setPendingReRuns(int pendingReRuns) {
        this.pendingReRuns = pendingReRuns;
    }

    public boolean isScorable() {
        return scorable;
    }

    /**
     * True while the run is in the timing queue: queued or on course.
     */
    public boolean isAutoTiming() {
        return "Q".equals(state) || "S".equals(state);
    }

    /**
     * The duration when set; else the time since the START marker's when; -1 without a START
     * marker.
     */
    public long getLiveElapsedMS() {
        if (durationMs != null) {
            return durationMs;
        }
        if (splitTimes != null) {
            for (SplitTimeSchema split : splitTimes) {
                if (SplitType.isStart(split.getT()) && split.getWhen() != null) {
                    long startedAt = LocalDateTime.parse(split.getWhen()).atZone(ZoneId.systemDefault())
                            .toInstant().toEpochMilli();
                    return System.currentTimeMillis() - startedAt;
                }
            }
        }
        return -1;
    }

    /**
     * The split times without START markers.
     */
    public List<SplitTimeSchema> realSplits() {
        List<SplitTimeSchema> real = new ArrayList<>();
        if (splitTimes != null) {
            for (SplitTimeSchema split : splitTimes) {
                if (!SplitType.isStart(split.getT())) {
                    real.add(split);
                }
            }
        }
        return real;
    }

    public UIEventEntry getEntry(EventState state) {
        return entryId != null ? state.entriesById.get(entryId) : null;
    }

    /**
     * Car number, driver and run number, e.g. "#12 Ann run 2".
     */
    public String toReadable(EventState state) {
        UIEventEntry entry = getEntry(state);
        String car = "#?";
        if (entry != null) {
            String number = entry.getVehicleNumberDisplay();
            String driver = entry.getDriverName(state);
            car = (number != null ? number : "#?") + (driver != null ? " " + driver : "");
        }
        return car + " run " + runNumber;
    }

    /**
     * The new run replaces prev: it takes prev's pending re-runs less one, and prev keeps none and
     * stops being scorable. Nothing happens when prev is null.
     */
    public static void shiftPendingReRunOnNewRun(EventState state, UIRunResult newRun, UIRunResult prev) {
        if (prev == null) {
            return;
        }
        newRun.pendingReRuns = prev.pendingReRuns - 1;
        prev.pendingReRuns = 0;
        prev.scorable = false;
        prev.isPendingCommit = true;
        AppEvent.editRunResult(state, prev, "replaced by re-run");
    }
}
