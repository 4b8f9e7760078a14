/*
 * Holds the state that tests share and the means to drive it. Statics that would outlive a test
 * are reset at each test's start. The main looper is advanced by hand, with real sleeps between
 * rounds when results come from other threads. WallpaperManager is given answers kept in static
 * fields that a test can set and read.
 */
package com.welralio.tattoodesigns;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the test classes share: their setUp, the main looper, the network and the wallpaper. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Each test's start: the permissions the home screen asks for are granted, and FileProvider forgets the
     * roots it keeps in a static cache, which outlives the test that made them (each test has other folders).
     */
    static Application setUp() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Only the captured bitmap is cleared here; allowed is left as it is.
        WallpaperShadow.wallpaper = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        return app;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and its clock, 20 ms a round, until the condition holds, while other threads answer. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, since the looper clock moves only by what idleFor adds.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                // A real sleep lets background threads, such as HTTP calls to a StubServer, make
                // progress; idling the looper alone would not advance them.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void offline(Context context) {
        // Leaves ConnectivityManager with no active network info for the rest of the test.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /**
     * Robolectric 4.18.1's own WallpaperManager shadow names a class of SDK 36 and can't load on
     * SDK 35, so WallpaperManager gets this one.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
        /**
         * These fields are static because Robolectric creates the shadow instances itself, so
         * tests reach the state through the class.
         */
        static boolean allowed;
        static Bitmap wallpaper;

        @Implementation
        protected boolean isWallpaperSupported() {
            // Always true, so the wallpaper code paths run under test.
            return true;
        }

        @Implementation
        protected boolean isSetWallpaperAllowed() {
            return allowed;
        }

        @Implementation
        protected void setBitmap(Bitmap bitmap) {
            // Keeps the bitmap instead of setting a wallpaper, so a test can inspect what was
            // passed.
            wallpaper = bitmap;
        }
    }
}
