/*
 * Plain holder for a sensor type's description, with public fields that callers set directly or
 * through one of two constructors.
 */
package com.norretro.sensor;

/**
 * Description of a sensor type: its number, name, decimals, range, symbol and unit.
 */
public class SensorInfo {
    public int number;
    public String name;
    public String id;
    public int decimals;
    public double max;
    public double min;
    public String symbol;
    public String unit;
    public int channel;

    /**
     * Sets only name and id; the numbers stay 0 and symbol and unit stay null.
     */
    public SensorInfo(String name, String id) {
        this.name = name;
        this.id = id;
    }

    /**
     * Fills every field except id, which stays null.
     */
    public SensorInfo(int number, String name, int decimals, double max, double min, String symbol,
                      String unit, int channel) {
        this.number = number;
        this.name = name;
        this.decimals = decimals;
        this.max = max;
        this.min = min;
        this.symbol = symbol;
        this.unit = unit;
        this.channel = channel;
    }
}
