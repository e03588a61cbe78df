package com.norretro.manager;

/**
 * Listener that SensorManager keeps for the screens that extend it.
 */
public interface ExpandRemoteListener {
}
