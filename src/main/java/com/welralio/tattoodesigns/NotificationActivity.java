/*
 * Opens the link carried by a notification tap and then closes. onCreate makes sure the default
 * notification channel exists on Android O and later and logs every extra. It then reads title,
 * message, app_url and icon_url, but only app_url decides what happens: a present, non-empty value
 * is passed to openUrl, and otherwise the activity finishes at once.
 */
package com.welralio.tattoodesigns;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.welralio.tattoodesigns.utils.Logger;
import com.welralio.tattoodesigns.utils.Navigator;

/*Handles a notification tap: opens the app_url link if one is given, otherwise just finishes*/
public class NotificationActivity extends AppCompatActivity {

    private final String logTag = this.getClass().getSimpleName();

    /**
     * The channel is created with low importance, using the id and name from string resources.
     */
    private void setupChannel(){
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelId  = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =getSystemService(NotificationManager.class);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(new NotificationChannel(channelId,channelName, NotificationManager.IMPORTANCE_LOW));
            }
        }

        if (getIntent().getExtras() != null) {
            for(String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Logger.info(logTag, "Key: " + key + " Value: " + value);
            }
        }
    }

    public void openUrl(String appUrl) {
        try {
            // Play Store web links with an id query parameter open in the store app by that id. A
            // Play link without an id, or a link to any other host, goes to Navigator.openLink.
            if (appUrl.contains("play.google.com")) {
                Uri uri = Uri.parse(appUrl);
                String id = uri.getQueryParameter("id");
                if (id == null || id.length() == 0) {
                    Navigator.openLink(getActivity(), appUrl);
                } else {
                    Navigator.openPlayStoreApp(getActivity(), id);
                }
            } else {
                Navigator.openLink(getActivity(), appUrl);
            }
            // If opening throws, the error is only logged and finish is not reached.
            finish();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        setupChannel();

        // title, message and icon_url are read only for logging; nothing else here uses them.
        String title = null;
        String message = null;
        String app_url = null;
        String icon_url = null;

        if (getIntent() != null && getIntent().hasExtra("title")) {
            title = getIntent().getStringExtra("title");
            Logger.debug(logTag, "title: " + title);

        }

        if (getIntent() != null && getIntent().hasExtra("message")) {
            message = getIntent().getStringExtra("message");
            Logger.debug(logTag, "message: " + message);
        }

        if (getIntent() != null && getIntent().hasExtra("app_url")) {
            app_url = getIntent().getStringExtra("app_url");
            Logger.debug(logTag, "app_url: " + app_url);
        }

        if (getIntent() != null && getIntent().hasExtra("icon_url")) {
            icon_url = getIntent().getStringExtra("icon_url");
            Logger.debug(logTag, "icon_url: " + icon_url);
        }

        if (app_url == null || app_url.length() == 0) {
            finish();
        } else {
            openUrl(app_url);
        }
    }

    /**
     * Returns this activity, which is passed as the Context for the Navigator calls.
     */
    public AppCompatActivity getActivity() {
        return this;
    }

}
