/*
 * Shows the app's dialogs so that only one of them is open at a time. Every public show method
 * goes through builder(), which gives up when the activity is finishing, and then through show(),
 * which closes the previous dialog before it creates and opens the new one. The dialog field is
 * the state that links show() and dismiss(). The network-settings button starts the system
 * settings for a result, so the calling activity gets REQUEST_NETWORK_SETTINGS back in
 * onActivityResult.
 */
package com.welralio.tattoodesigns.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.welralio.tattoodesigns.R;
import com.welralio.tattoodesigns.utils.AppConstants;
import com.welralio.tattoodesigns.utils.AppUtils;
import com.welralio.tattoodesigns.utils.Navigator;
import com.welralio.tattoodesigns.utils.Logger;

/**
 * The app's alerts, messages and toasts. It keeps the last dialog it showed, for dismiss().
 */
public class DialogHelper {

    /**
     * The request code under which the network settings are opened; the screen reloads on it.
     */
    public static final int REQUEST_NETWORK_SETTINGS = 212;

    /**
     * Set only by show() and cleared by dismiss(), so it holds this helper's dialog while it is
     * open and null otherwise.
     */
    private AlertDialog dialog;

    /**
     * An alert with OK. With offerSettings it can't be cancelled and also opens the network
     * settings, for a screen that has nothing to show offline.
     */
    public void showAlert(Context context, String title, String message, boolean offerSettings) {
        // Cancelable is the inverse of offerSettings, so an alert that offers settings can only be
        // closed with its buttons.
        AlertDialog.Builder builder = builder(context, message, !offerSettings, offerSettings);
        if (builder != null) {
            show(builder.setTitle(title));
        }
    }

    public void showMessage(Context context, String message) {
        showMessage(context, message, true, false);
    }

    public void showMessage(Context context, String message, boolean cancelable, boolean offerSettings) {
        AlertDialog.Builder builder = builder(context, message, cancelable, offerSettings);
        if (builder != null) {
            show(builder);
        }
    }

    public void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * An update can't be skipped: its button opens the store page of the new version.
     */
    public void showUpdateDialog(Context context) {
        // Not cancelable, and setPositiveButton below replaces the OK button that builder() added,
        // so the update button is the only way out.
        AlertDialog.Builder builder = builder(context, context.getString(R.string.update_message), false, false);
        if (builder == null) {
            return;
        }
        builder.setTitle(R.string.update_title);
        builder.setPositiveButton(R.string.update_button, (d, which) -> {
            // update_url is written by AppDataHelper.applyAppSettings; when it is empty, rateApp
            // opens this app's own store page instead.
            String url = AppUtils.getString(context, "update_url", "");
            if (url.length() != 0) {
                Navigator.openLink(context, url);
            } else {
                AppConstants.rateApp(context);
            }
        });
        show(builder);
    }

    public void dismiss() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        // Cleared even when dismissing throws, so a later show() never touches a dialog that
        // failed to close.
        dialog = null;
    }

    private AlertDialog.Builder builder(Context context, String message, boolean cancelable, boolean offerSettings) {
        // A finishing activity gets no dialog; callers see null and show nothing.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(R.string.ok, (d, which) -> d.dismiss());
        // The button is offered only for an Activity, because startActivityForResult needs one;
        // with any other context offerSettings is ignored.
        if (offerSettings && context instanceof Activity) {
            builder.setNegativeButton(R.string.settings_network, (d, which) -> ((Activity) context)
                    .startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), REQUEST_NETWORK_SETTINGS));
        }
        return builder;
    }

    private void show(AlertDialog.Builder builder) {
        // Closes the previous dialog first, so a new alert replaces the old one rather than
        // stacking on top of it.
        dismiss();
        dialog = builder.create();
        dialog.show();
    }
}
