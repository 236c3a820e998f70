package com.dormerix.timer.auto_timing;

/**
 * A display or split timer going online or offline.
 */
public class DisplayStatus {
    public enum StatusType {
        DISPLAY,
        SPLIT_TIMER
    }

    public final String id;
    public final boolean online;
    public final StatusType type;

    public DisplayStatus(String id, boolean online, StatusType type) {
        this.id = id;
        this.online = online;
        this.type = type;
    }
}
