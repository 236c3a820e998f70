package com.dormerix.timer.auto_timing;

import com.dormerix.timer.objects.UIRunResult;

import java.util.UUID;

/**
 * A pulse from the timer.
 */
public class TimingEvent {
    public enum TimingEventType {
        START,
        FINISH,
        SPLIT,
        DIAG
    }

    public final String localId;
    public final TimingEventType type;
    /** A duration supplied by the timer; null when it gave none. */
    public final Integer ms;
    /** The event the pulse belongs to; null for any event. */
    public final Integer eventId;
    /** Device time of the pulse. */
    public long whenMs;
    /** The split line, e.g. "SPLIT_1"; null for other types. */
    public String splitId;
    /** The run the pulse was applied to, once it is. */
    public UIRunResult appliedToRunResult;

    public TimingEvent(String localId, Integer ms, Integer eventId, TimingEventType type) {
        this.localId = localId;
        this.ms = ms;
        this.eventId = eventId;
        this.type = type;
    }

    /**
     * A finish, with the duration the timer supplied (null for none).
     */
    public TimingEvent(Integer ms) {
        this(createLocalId(), ms, null, TimingEventType.FINISH);
    }

    public static TimingEvent createStarted() {
        return new TimingEvent(createLocalId(), null, null, TimingEventType.START);
    }

    public static TimingEvent createSplit(int ms, String splitId) {
        TimingEvent event = new TimingEvent(createLocalId(), ms, null, TimingEventType.SPLIT);
        event.splitId = splitId;
        return event;
    }

    public static String createLocalId() {
        return UUID.randomUUID().toString();
    }
}
