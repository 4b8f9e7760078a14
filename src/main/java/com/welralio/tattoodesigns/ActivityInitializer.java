/*
 * A static hook whose body is empty, so calling it has no effect and its place in onCreate imposes
 * no ordering.
 */
package com.welralio.tattoodesigns;

import android.app.Activity;

/**
 * Process-wide setup that a screen asks for before it inflates its layout. The image loader, the
 * one shared engine, is set up once by MyApplication, so nothing is left to do per screen.
 */
public class ActivityInitializer {

    public static void init(Activity activity) {
    }
}
