/*
 * Pairs a timer's diagnostic report with the event it arrived during and its arrival time;
 * AppEvent.newTimerDiagnostic keeps these on EventState.timerDiagnostics and publishes them.
 */
package com.dormerix.timer.objects;

import com.dormerix.timer.auto_timing.TimerDiagnostic;

/**
 * A timer health report received during an event.
 */
public class UITimerDiagnostic {
    public final int eventId;
    public final String when;
    public final TimerDiagnostic diag;

    public UITimerDiagnostic(int eventId, String when, TimerDiagnostic diag) {
        this.eventId = eventId;
        this.when = when;
        this.diag = diag;
    }
}
