package com.vallavan.wot.rr.vehicle;

import android.graphics.Bitmap;

/**
 * Plain mutable holder: setters store values unchecked, so zero or negative stats are kept. Fields
 * never set read as 0, and vehicleClass and icon as null.
 */
public class VehicleInfo {

    private VehicleClass vehicleClass;
    private int x;
    private int y;
    private int speed;
    private int armor;
    private int penetration;
    private int reload;
    private int viewRange;
    private int weight;
    private int crew;
    private Bitmap icon;

    public VehicleClass getVehicleClass() {
        return vehicleClass;
    }

    /**
     * Null is accepted and stored as is.
     */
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

    public void setArmor(int armor) {
        this.armor = armor;
    }

    public int getArmor() {
        return armor;
    }

    public void setPenetration(int penetration) {
        this.penetration = penetration;
    }

    public int getPenetration() {
        return penetration;
    }

    public void setReload(int reload) {
        this.reload = reload;
    }

    public int getReload() {
        return reload;
    }

    public void setViewRange(int viewRange) {
        this.viewRange = viewRange;
    }

    public int getViewRange() {
        return viewRange;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getWeight() {
        return weight;
    }

    public void setCrew(int crew) {
        this.crew = crew;
    }

    public Bitmap getIcon() {
        return icon;
    }

    /**
     * Stores the caller's Bitmap reference rather than a copy, so changes made through either
     * reference, including recycle(), are visible to both.
     */
    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

}
