/*
 * Adds the pick-up time state to the shared card fields: a "now" flag plus the chosen date and
 * time as strings. Each has a plain getter and setter, and the class does not tie the flag to the
 * strings.
 */
package me.selnelin.consumer.vo;

/**
 * The pick-up time card: now, or a chosen date and time.
 */
public class TimeCardVo extends CardItemVo {
    private boolean pickupNow;
    private String pickupDate;
    private String pickupTime;

    public boolean isPickupNow() {
        return pickupNow;
    }

    public void setPickupNow(boolean pickupNow) {
        this.pickupNow = pickupNow;
    }

    public String getPickupDate() {
        return pickupDate;
    }

    public void setPickupDate(String pickupDate) {
        this.pickupDate = pickupDate;
    }

    public String getPickupTime() {
        return pickupTime;
    }

    public void setPickupTime(String pickupTime) {
        this.pickupTime = pickupTime;
    }
}
