package com.siemens.mp.game;

// Stand-in for the Siemens phone API's vibrator: there is none here, so it only says so.
public class Vibrator {
    public static void triggerVibrator(int duration) {
        System.out.println("vibrate " + duration + " ms");
    }
}
