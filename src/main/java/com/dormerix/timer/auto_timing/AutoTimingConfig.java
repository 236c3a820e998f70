package com.dormerix.timer.auto_timing;

/**
 * Timer settings, read from the settings JSON file.
 */
public class AutoTimingConfig {
    /** Serial device of the base station, e.g. "/dev/ttyACM0". */
    public String portPath;
    /** A start or finish this soon after the last accepted one is dropped; null for none. */
    public Integer debounceTimeMS;
    /** Computed times under this are dropped; null for none. */
    public Integer minTimeMS;
    /** Sent to the base station as SET_SIGN_DELAY; null is unset. */
    public Integer signDelaySeconds;
    public DisplayConfig displayConfig;

    private transient TimingInterface timingInterface;

    /**
     * The one timing interface of this config, made on the first call; null when no port is set.
     */
    public synchronized TimingInterface getTimingInterface() {
        if (timingInterface == null && portPath != null && !portPath.isEmpty()) {
            timingInterface = new DormeRixUSBTimer(this);
        }
        return timingInterface;
    }
}
