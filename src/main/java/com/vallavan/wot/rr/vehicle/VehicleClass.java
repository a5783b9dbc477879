/*
 * Lists the four vehicle categories that a VehicleInfo can hold.
 */
package com.vallavan.wot.rr.vehicle;

public enum VehicleClass {
    LIGHT, MEDIUM, HEAVY, DESTROER;
}
