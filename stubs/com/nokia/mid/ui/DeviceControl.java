// Stand-in for the Nokia UI API's DeviceControl (a device, served by no registry):
// it only records the last vibration asked for, so the game's code can run off the phone.
package com.nokia.mid.ui;

public class DeviceControl {
    public static int lastFrequency;
    public static long lastDuration;

    public static void startVibra(int frequency, long duration) {
        lastFrequency = frequency;
        lastDuration = duration;
    }
}
