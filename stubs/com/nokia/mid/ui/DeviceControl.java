// A stand-in for the Nokia phone's vibra and backlight (com.nokia.mid.ui.DeviceControl), so the game
// runs in MicroEmulator, which has no Nokia UI API. It only records what was asked, in public
// static fields a test can read.
package com.nokia.mid.ui;

public class DeviceControl {
    public static int lightLevel = -1;
    public static int vibraCount;
    public static long vibraDuration;
    public static boolean vibrating;

    /**
     * Only stores level and ignores num; Nokia's sets the backlight.
     */
    public static void setLights(int num, int level) {
        lightLevel = level;
    }

    public static void startVibra(int freq, long duration) {
        vibraCount++;
        vibraDuration = duration;
        vibrating = true;
    }

    public static void stopVibra() {
        vibrating = false;
    }
}
