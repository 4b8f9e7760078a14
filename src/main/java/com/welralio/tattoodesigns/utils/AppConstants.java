/*
 * Static helpers that open the store, launch or share apps, plus request codes and preference keys
 * shared across the screens.
 */
package com.welralio.tattoodesigns.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welralio.tattoodesigns.R;

/**
 * Store links, sharing the app, values shared by the list screens, request codes and preference keys.
 */
public class AppConstants {

    public static final String STORE_URL = "https://play.google.com/store/apps/details?id=";
    /**
     * Fixed to one package name, whereas shareApp and rateApp use the running package name.
     */
    public static final String SHARE_FROM = STORE_URL + "com.welralio.tattoodesigns";

    /**
     * Permission request codes 101–109 and activity request codes 401–403 stay clear of each other
     * and of DialogHelper's 212, so a result handler can tell them apart.
     */
    public static final int PERMISSION_CAMERA = 101;
    public static final int PERMISSION_GALLERY = 102;
    public static final int PERMISSION_ALBUM = 103;
    public static final int PERMISSION_TEXT = 104;
    public static final int PERMISSION_DASHBOARD = 105;
    public static final int PERMISSION_EDITOR = 106;
    public static final int PERMISSION_TEXT_SCREEN = 107;
    public static final int READ_WRITE_STORAGE_CODE = 109;

    public static final int REQUEST_ALBUM = 401;
    public static final int REQUEST_DASHBOARD = 402;
    public static final int shareRequestCode = 403;

    public static final String PREF_FCM_TOKEN = "fcm_token";
    public static final String PREF_CHECK_UPDATE = "check_update_";

    /**
     * The category the server names in its app data, for a list screen opened without one.
     */
    public static String getDefaultId(Context context) {
        // Empty until AppDataHelper.applyAppSettings has stored a category_id.
        return AppUtils.getString(context, "category_id", "");
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static void openApp(Context context, String packageName) {
        // Null when the package is not installed or has no launcher activity; nothing opens then.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public static void openPlayStore(Context context, String packageName) {
        try {
            // Tries the store app's market scheme first, and the web page only when no app handles
            // it.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + packageName)));
        }
    }

    public static void rateApp(Context context) {
        openPlayStore(context, context.getPackageName());
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, STORE_URL + context.getPackageName());
        // Shares the store link of the running package through the system chooser.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));
    }
}
