package com.dormerix.timer.objects;

import com.dormerix.timer.state.EventState;

/**
 * A competitor entered in the event with one vehicle number.
 */
public class UIEventEntry {
    public final ID id;
    public final ID competitorId;
    public final String vehicleNumber;

    public UIEventEntry(ID id, ID competitorId, String vehicleNumber) {
        this.id = id;
        this.competitorId = competitorId;
        this.vehicleNumber = vehicleNumber;
    }

    /**
     * "#" and the vehicle number, or null when there is no number.
     */
    public String getVehicleNumberDisplay() {
        return vehicleNumber == null || vehicleNumber.isEmpty() ? null : "#" + vehicleNumber;
    }

    /**
     * The competitor's name, or null when the competitor is unknown.
     */
    public String getDriverName(EventState state) {
        UICompetitor competitor = UICompetitor.getById(state, competitorId);
        return competitor != null ? competitor.getName() : null;
    }
}
