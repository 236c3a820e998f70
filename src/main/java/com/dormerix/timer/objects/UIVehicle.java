/*
 * Holds a vehicle's number as its one unchanging field.
 */
package com.dormerix.timer.objects;

/**
 * A competitor's vehicle.
 */
public class UIVehicle {
    public final String number;

    public UIVehicle(String number) {
        this.number = number;
    }
}
