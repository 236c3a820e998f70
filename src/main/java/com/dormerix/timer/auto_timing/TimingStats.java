package com.dormerix.timer.auto_timing;

public class TimingStats {
    /** Cars on course, held starts included. */
    public final int carsStartedCount;

    public TimingStats(int carsStartedCount) {
        this.carsStartedCount = carsStartedCount;
    }
}
