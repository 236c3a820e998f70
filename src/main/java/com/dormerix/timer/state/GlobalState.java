package com.dormerix.timer.state;

import com.dormerix.timer.EventBus;
import com.dormerix.timer.auto_timing.AutoTimingConfig;

public class GlobalState {
    private static final GlobalState instance = new GlobalState();

    /** Null until a timer is configured. */
    public AutoTimingConfig autoTimingConfig;
    /** A config published here replaces the one in use. */
    public final EventBus<AutoTimingConfig> timingConfigEventBus = new EventBus<>();
    public final EventBus<AppEvent> eventBus = new EventBus<>();

    private GlobalState() {
    }

    public static GlobalState getInstance() {
        return instance;
    }
}
