/*
 * Formats date-times as the text sent to the server, in a fixed local pattern with no zone or
 * offset.
 */
package com.dormerix.timer.ui;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Dates {
    /**
     * The pattern always prints three millisecond digits, so a time with no milliseconds still
     * ends in .000.
     */
    private static final DateTimeFormatter SERVER_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /**
     * ISO local date-time with milliseconds, e.g. "2026-05-01T10:15:30.250".
     */
    public static String formatForServer(LocalDateTime dateTime) {
        return SERVER_FORMAT.format(dateTime);
    }
}
