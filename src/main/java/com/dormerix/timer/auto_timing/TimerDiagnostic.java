package com.dormerix.timer.auto_timing;

/**
 * A timer's health report: "DIAG:<timer id>:<report>".
 */
public class TimerDiagnostic {
    /** The whole line. */
    public final String raw;
    public final String timerId;
    public final String report;

    private TimerDiagnostic(String raw, String timerId, String report) {
        this.raw = raw;
        this.timerId = timerId;
        this.report = report;
    }

    /**
     * Null when the timer id or the report is missing.
     */
    public static TimerDiagnostic parse(String line) {
        String rest = line.substring("DIAG:".length());
        int colon = rest.indexOf(':');
        if (colon <= 0 || colon == rest.length() - 1) {
            return null;
        }
        return new TimerDiagnostic(line, rest.substring(0, colon), rest.substring(colon + 1));
    }
}
