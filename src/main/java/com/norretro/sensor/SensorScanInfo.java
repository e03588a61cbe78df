package com.norretro.sensor;

/**
 * One sensor the experiment expects, and whether it is connected and on which channel.
 */
public class SensorScanInfo {
    public String name;
    public String enName;
    public String id;
    public String channel;
    /**
     * Starts false; the adapter shows it as 已连接 or 未连接.
     */
    public boolean connected = false;
}
