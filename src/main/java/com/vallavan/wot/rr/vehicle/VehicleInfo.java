/*
 * Holds one vehicle's mutable state: its category, an x/y position, integer ratings for speed,
 * steering stage, mobility, reach, health, firepower and crew, and an Android Bitmap icon. The
 * accessors only store and return values without checks, so any int, including negative ones, and
 * a null class or icon are accepted as given.
 */
package com.vallavan.wot.rr.vehicle;

import android.graphics.Bitmap;

public class VehicleInfo {

    /**
     * Stays null until setVehicleClass is called, so getVehicleClass can return null.
     */
    private VehicleClass vehicleClass;
    /**
     * Int fields such as the position default to 0 until their setters run.
     */
    private int x;
    private int y;
    private int speed;
    private int steerStage;
    private int mobility;
    private int reach;
    private int health;
    private int firepower;
    private int crew;
    /**
     * Only a reference is kept, so getIcon returns the same Bitmap object, and later changes to it
     * show through.
     */
    private Bitmap icon;

    public VehicleClass getVehicleClass() {
        return vehicleClass;
    }

    public void setVehicleClass(VehicleClass vehicleClass) {
        this.vehicleClass = vehicleClass;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getX() {
        return x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getY() {
        return y;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSteerStage(int steerStage) {
        this.steerStage = steerStage;
    }

    public int getSteerStage() {
        return steerStage;
    }

    public void setMobility(int mobility) {
        this.mobility = mobility;
    }

    public int getMobility() {
        return mobility;
    }

    public void setReach(int reach) {
        this.reach = reach;
    }

    public int getReach() {
        return reach;
    }

    public void setHealth(int health) {
        this.health = health;
    }

    public int getHealth() {
        return health;
    }

    public void setFirepower(int firepower) {
        this.firepower = firepower;
    }

    public int getFirepower() {
        return firepower;
    }

    public void setCrew(int crew) {
        this.crew = crew;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

}
