package me.selnelin.consumer.service;

/**
 * One charged line of a bill: its name and its line total.
 */
public class BillVo {
    private String name;
    private double lineTotal;

    public String getName() {
        return name;
    }

    public double getLineTotal() {
        return lineTotal;
    }
}
