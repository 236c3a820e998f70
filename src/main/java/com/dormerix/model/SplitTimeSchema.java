package com.dormerix.model;

/**
 * One split of a run: ms since the start, when it was taken, and its SplitType code t.
 */
public class SplitTimeSchema {
    private Integer ms;
    private String when;
    private String t;

    public SplitTimeSchema ms(Integer ms) {
        this.ms = ms;
        return this;
    }

    public SplitTimeSchema when(String when) {
        this.when = when;
        return this;
    }

    public SplitTimeSchema t(String t) {
        this.t = t;
        return this;
    }

    public Integer getMs() {
        return ms;
    }

    public String getWhen() {
        return when;
    }

    public String getT() {
        return t;
    }
}
