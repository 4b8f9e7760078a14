/*
 * Gives subclasses a main-thread handler, a dialog helper, and a getActivity that returns the
 * registered activity or the screen itself. Every screen change passes through replaceFragment,
 * which adds it to the back stack. User actions pass through runAction and first loads through
 * runWhenReady, and both run at once here. Analytics calls end in one debug log line, and the
 * permission list depends on the Android version.
 */
package com.welralio.tattoodesigns;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.welralio.tattoodesigns.dialogs.DialogHelper;
import com.welralio.tattoodesigns.utils.Logger;

import java.io.File;

/**
 * The screens' common base: the main-thread handler, the dialog helper, the registered activity,
 * storage permissions, image actions, and the hooks where ads and analytics run.
 */
public class LocalBaseActivity extends AppCompatActivity {

    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected DialogHelper dialogUtils = new DialogHelper();
    private AppCompatActivity activity;

    public Context getContext() {
        return this;
    }

    public AppCompatActivity getActivity() {
        // Falls back to the screen itself until setupActivity is called.
        return activity != null ? activity : this;
    }

    public void setupActivity(Activity activity) {
        // The cast throws unless the argument is an AppCompatActivity.
        this.activity = (AppCompatActivity) activity;
    }

    /**
     * Runs a user's action; slot names the place where an interstitial may come first.
     */
    public void runAction(Runnable action, int slot) {
        // Runs synchronously on the caller's thread; slot is not used here.
        action.run();
    }

    /**
     * Runs the callback with true when a first load may go ahead.
     */
    public void runWhenReady(Consumer<Boolean> callback) {
        // Calls back at once with true, before this method returns.
        callback.accept(true);
    }

    private static String[] permissions() {
        // From Android 13 the broad storage permissions are replaced by READ_MEDIA_IMAGES; the
        // camera is requested on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};
    }

    /**
     * True when the pictures and the camera may be used.
     */
    public boolean hasPermissions() {
        for (String permission : permissions()) {
            // Every permission must be granted; a single missing one returns false.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void askPermission(int requestCode) {
        // The answer arrives in onRequestPermissionsResult with the same requestCode.
        ActivityCompat.requestPermissions(this, permissions(), requestCode);
    }

    public void trackEvent(String event, String screen) {
        // Events only reach the debug log, as the text event, a colon, then the screen.
        Logger.debug("Analytics", event + ": " + screen);
    }

    public void trackAdEvent(String network, String event) {
        // Ad events reuse trackEvent, with the network as the event name.
        trackEvent(network, event);
    }

    public void trackAdClick(String network, String event) {
        trackEvent(network, event);
    }

    public void logAchievement(String screen) {
        // Logs the screen under the fixed event name level_achieved.
        trackEvent("level_achieved", screen);
    }

    /**
     * Ad hooks: the ads are a stand-in that never fills, so there is nothing to set up or show.
     */
    public void initAds() {
    }

    public void loadBanner() {
    }

    public void loadAds() {
        // Ad setup runs before the banner.
        initAds();
        loadBanner();
    }

    public void updateProgress(boolean show) {
    }

    public AdRequest buildAdRequest() {
        // A request with no extras or targeting.
        return new AdRequest.Builder().build();
    }

    /**
     * "set_wallpaper" makes the picture the wallpaper; any other action is the package of an app
     * that the picture is sent to.
     */
    public void handleImageAction(Activity activity, String imagePath, String action) {
        try {
            if ("set_wallpaper".equals(action)) {
                // The file is decoded at full size; any failure here or in starting the app, such
                // as a missing file or an uninstalled package, is logged and dropped.
                WallpaperManager.getInstance(activity).setBitmap(BitmapFactory.decodeFile(imagePath));
            } else {
                Intent intent = imageIntent(activity, imagePath);
                // setPackage limits the send to that one app, so no chooser appears.
                intent.setPackage(action);
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Every screen change goes through here with the same animations. Exceptions are printed and
     * swallowed, so callers get no signal that the change failed.
     */
    public void replaceFragment(Fragment fragment, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
            // Adding to the back stack under the tag lets Back return to the previous screen with
            // the reverse animations.
            transaction.addToBackStack(tag);
            transaction.replace(R.id.container, fragment, tag);
            // Allowing state loss lets a change after onSaveInstanceState go through instead of
            // throwing, though it may be lost on restore.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shareImage(Activity activity, String imagePath) {
        // The chooser is titled with the app's name.
        activity.startActivity(Intent.createChooser(imageIntent(activity, imagePath), getString(R.string.app_name)));
    }

    private static Intent imageIntent(Activity activity, String imagePath) {
        // The authority is the package name plus .provider, and the file must lie in a folder that
        // provider exposes, otherwise getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(imagePath));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open the content URI without holding any storage
        // permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
