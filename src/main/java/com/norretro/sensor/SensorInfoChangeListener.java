package com.norretro.sensor;

import org.json.JSONObject;

/**
 * Registered per channel in SensorManager; receives the channel's connection reports and readings.
 */
public interface SensorInfoChangeListener {
    /**
     * Connection reports come here and readings go to OnSensorReceiveData, as separate calls.
     */
    public void OnSensorReceiveInfo(JSONObject info);

    public void OnSensorReceiveData(JSONObject data);
}
