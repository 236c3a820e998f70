/*
 * Turns millisecond counts into text in seconds.
 */
package com.dormerix.timing_core.lib;

import java.util.Locale;

public class TimeFormat {
    /**
     * Seconds with three decimals: 62000 gives "62.000".
     */
    public static String toSeconds(int ms) {
        // Locale.ROOT keeps the dot separator whatever the machine's locale; 500 gives "0.500".
        return String.format(Locale.ROOT, "%.3f", ms / 1000.0);
    }
}
