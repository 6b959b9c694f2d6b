// Stand-in for the Siemens phone API's vibrator: there is none here, so it only says so.
package com.siemens.mp.game;

public class Vibrator {
    public static void triggerVibrator(int duration) {
        System.out.println("vibrate " + duration + " ms");
    }
}
