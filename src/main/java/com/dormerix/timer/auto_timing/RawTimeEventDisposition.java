package com.dormerix.timer.auto_timing;

/**
 * What was done with a timing event, as written to the raw-time log.
 */
public enum RawTimeEventDisposition {
    WRONG_EVENT,
    DEBOUNCED_DUPLICATE,
    IGNORED_NO_CAR,
    APPLIED_AS_START,
    APPLIED_AS_FINISH,
    APPLIED_AS_SPLIT
}
