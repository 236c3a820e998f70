package com.dormerix.timer.auto_timing;

/**
 * Command published on commandBus. timingEvent is set only by the event constructor;
 * DormeRixUSBTimer reads its splitId for MANUAL_SPLIT.
 */
public class TimingCommand {
    public enum CommandType {
        IGNORE_PREV_START,
        IGNORE_PREV_FINISH,
        MANUAL_START,
        MANUAL_FINISH,
        MANUAL_SPLIT,
        CLEAR_ALL_STARTS,
        CANCEL_RUN // Cancels the run identified by rowKey.
    }

    public final CommandType type;
    public final TimingEvent timingEvent;
    /** Row key of the run to cancel; null unless created with one. */
    public final Integer rowKey;

    public TimingCommand(CommandType type) {
        this.type = type;
        this.timingEvent = null;
        this.rowKey = null;
    }

    public TimingCommand(CommandType type, TimingEvent timingEvent) {
        this.type = type;
        this.timingEvent = timingEvent;
        this.rowKey = null;
    }

    /**
     * Autoboxed into rowKey; used for CANCEL_RUN from a base station button.
     */
    public TimingCommand(CommandType type, int rowKey) {
        this.type = type;
        this.timingEvent = null;
        this.rowKey = rowKey;
    }
}
