/*
 * Both helpers start an activity from the given context; openLink throws ActivityNotFoundException
 * when no app handles the uri, and the store page is opened through AppConstants.
 */
package com.welralio.tattoodesigns.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a link, or an app's store page.
 */
public class Navigator {

    public static void openLink(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openPlayStoreApp(Context context, String packageName) {
        AppConstants.openPlayStore(context, packageName);
    }
}
