/*
 * Keeps the deadline of the double-back-press exit window in one static field shared by the whole
 * app.
 */
package com.welralio.tattoodesigns.util;

import android.os.SystemClock;

/**
 * The window in which a second back press leaves the app.
 */
public class ExitTimer {

    /**
     * Starts at 0, so isActive() is false until start() is called; uptime does not advance during
     * deep sleep.
     */
    private static long endTime;

    public static boolean isActive() {
        return SystemClock.uptimeMillis() < endTime;
    }

    public static void start(long millis) {
        endTime = SystemClock.uptimeMillis() + millis;
    }
}
