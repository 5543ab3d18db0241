/*
 * Stand-in for the Nokia phone API, which no registry serves: the phone's backlight. It keeps and
 * prints the level it is given.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static int lights = -1;

    public static void setLights(int num, int level) {
        lights = level;
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }
}
