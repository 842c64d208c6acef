// Plain stand-in for Nokia's com.nokia.mid.ui.DeviceControl (a device API): it switches no
// lights, it only records the last values asked for.
package com.nokia.mid.ui;

public class DeviceControl {
    public static int lightsNum;
    public static int lightsLevel;

    public static void setLights(int num, int level) {
        lightsNum = num;
        lightsLevel = level;
    }
}
