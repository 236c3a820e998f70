package com.dormerix.timer.auto_timing;

import java.util.ArrayList;
import java.util.List;

/**
 * The time displays driven through the base station.
 */
public class DisplayConfig {
    public enum DisplayRole {
        FINISH,
        SPLIT
    }

    public List<DisplayEntry> displays = new ArrayList<>();

    public static class DisplayEntry {
        public String displayId;
        public DisplayRole role;
        /** For SPLIT displays: the split line shown, e.g. "SPLIT_1". */
        public String splitTimerId;
        /** For SPLIT displays: the split subtracted from the time shown; null or "START" for none. */
        public String basedOn;

        public DisplayEntry(String displayId, DisplayRole role, String splitTimerId, String basedOn) {
            this.displayId = displayId;
            this.role = role;
            this.splitTimerId = splitTimerId;
            this.basedOn = basedOn;
        }
    }
}
