package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl (a device API no registry serves): there is no
 * backlight to drive, so it keeps the level each light was given.
 */
public class DeviceControl {

    private static final int[] levels = new int[8];

    public static void setLights(int num, int level) {
        levels[num] = level;
    }
}
