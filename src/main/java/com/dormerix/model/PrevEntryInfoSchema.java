package com.dormerix.model;

/**
 * A competitor's entry in an earlier event.
 */
public class PrevEntryInfoSchema {
    private String vehicleNumber;

    public PrevEntryInfoSchema vehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
        return this;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }
}
