package com.dormerix.timing_core.dto;

/**
 * Kind of a split time, stored as its code in SplitTimeSchema.t.
 */
public enum SplitType {
    START("start"),
    SPLIT("split");

    private final String code;

    SplitType(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public static boolean isStart(String code) {
        return START.code.equals(code);
    }
}
