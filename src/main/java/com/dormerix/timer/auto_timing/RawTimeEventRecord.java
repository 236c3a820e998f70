/*
 * Builds one CSV line when it is constructed and returns it from toLine. join prefixes every line
 * with the host time and writes null fields as empty.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Dates;

import java.time.LocalDateTime;

/**
 * One line of the raw-time log:
 * host time,event id,type,device time,ms,split id,disposition,entry id/run number,raw line.
 */
public class RawTimeEventRecord {
    private final String line;

    public RawTimeEventRecord(EventState state, TimingEvent evt, RawTimeEventDisposition disposition, UIRunResult appliedTo) {
        // The run as entry id and run number, e.g. entry abc run 2 gives "abc/2"; empty when the
        // event was not applied.
        String run = appliedTo != null ? appliedTo.getEntryId() + "/" + appliedTo.getRunNumber() : "";
        // The raw-line field is left empty for timing events.
        this.line = join(state.eventId, evt.type, evt.whenMs, evt.ms, evt.splitId, disposition, run, "");
    }

    private RawTimeEventRecord(String line) {
        this.line = line;
    }

    /**
     * A DIAG record carrying the timer's whole line, quoted as a CSV field.
     */
    public static RawTimeEventRecord forDiagnostic(TimerDiagnostic diag) {
        // CSV quoting: inner quotes are doubled, e.g. DIAG:T1:say "hi" becomes "DIAG:T1:say
        // ""hi""".
        String raw = "\"" + diag.raw.replace("\"", "\"\"") + "\"";
        // A DIAG record leaves every field but the type and the raw line empty.
        return new RawTimeEventRecord(join("", TimingEvent.TimingEventType.DIAG, "", "", "", "", "", raw));
    }

    private static String join(Object... fields) {
        StringBuilder sb = new StringBuilder(Dates.formatForServer(LocalDateTime.now()));
        for (Object field : fields) {
            // A null field writes nothing, so "null" never appears in the log.
            sb.append(',').append(field != null ? field : "");
        }
        return sb.toString();
    }

    public String toLine() {
        return line;
    }
}
