package com.norretro.sensor;

/**
 * Receives each connection report of a sensor ("link", "dis_link", "remove") as JSON text.
 */
public interface SensorConnectedListener {
    /**
     * Called once per report, with the report's JSON left as text.
     */
    public void OnsensorConnectedChange(String sensorInfo);
}
