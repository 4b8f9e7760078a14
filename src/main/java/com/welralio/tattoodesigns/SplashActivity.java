/*
 * Runs the app's launch screen. It sets the ads content rating and starts the ads SDK, resets or
 * ages out cached data, and wires the menu buttons. It then either applies a recent cached server
 * response or queues loadDataTask to fetch a new one. loadDataTask asks for an FCM instance token,
 * onFcmTokenResult calls fetchAppData at most once, and a successful response is saved as
 * last_responce_data before loadMoreApps applies it to settings, the more-apps strip and the
 * reward button. Menu clicks start other activities for a result, and onActivityResult passes
 * camera, picker, crop and gallery results through the shared imageFile field to CropActivity and
 * then the editor.
 */
package com.welralio.tattoodesigns;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.MetaDataCategory;
import com.android.objects.MoreAppData;
import com.android.objects.ResponseApp;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welralio.tattoodesigns.ai.CategoryDatabase;
import com.welralio.tattoodesigns.ai.DatabaseHelper;
import com.welralio.tattoodesigns.ai.StatusDatabase;
import com.welralio.tattoodesigns.api.AdConfig;
import com.welralio.tattoodesigns.api.ApiRequests;
import com.welralio.tattoodesigns.dialogs.DialogHelper;
import com.welralio.tattoodesigns.utils.AppConstants;
import com.welralio.tattoodesigns.util.AppDataHelper;
import com.welralio.tattoodesigns.utils.AppUtils;
import com.welralio.tattoodesigns.util.ExitTimer;
import com.welralio.tattoodesigns.utils.FilePathHelper;
import com.welralio.tattoodesigns.utils.Logger;
import com.welralio.tattoodesigns.adapters.MoreAppListAdapter;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * handler, dialogUtils, runAction, hasPermissions, askPermission, getContext, the tracking calls,
 * initAds, loadBanner and buildAdRequest are not declared here; they are inherited from the
 * superclass chain.
 */
public class SplashActivity extends LocalBaseActivity {

    private String logTag = "SplashActivity";
    private RecyclerView recyclerView;
    private MoreAppListAdapter adapter;
    private ImageView moreAppsImage;
    private LinearLayout adContainer;
    private TextView rewardButton;
    private ImageLoader imageLoader;
    private ProgressDialog progressDialog;
    private AsyncHttpClient httpClient;
    private AlertDialog alertDialog;
    private TextView cameraButton;
    private TextView galleryButton;
    private TextView albumButton;
    private TextView dashboardButton;
    private TextView textButton;
    private TextView rateButton;
    private TextView shareButton;
    private TextView settingsButton;
    private RewardedVideoAd rewardedVideoAd;

    /**
     * One listener serves all nine buttons. It matches by reference against the button fields, so
     * each field must be assigned before its view can be clicked. Each click first cancels any
     * queued loadDataTask, so a delayed data load cannot start a token request or show an alert
     * after the user has moved on. It also closes the progress dialog, the helper's dialog and the
     * alert dialog.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handler.removeCallbacks(loadDataTask);
            // Teardown errors are only logged, so the click still reaches its handler below.
            try {
                showProgress(false);
                dialogUtils.dismiss();
                dismissAlertDialog();
            } catch (Exception e) {
                Logger.error(e);
            }
            if (view == cameraButton) {
                handleCameraClick();
            } else if (view == galleryButton) {
                handleGalleryClick();
            } else if (view == albumButton) {
                handleAlbumClick();
            } else if (view == dashboardButton) {
                handleDashboardClick();
            } else if (view == textButton) {
                handleTextClick();
            } else if (view == rateButton) {
                handleRateClick();
            } else if (view == shareButton) {
                handleShareClick();
            } else if (view == settingsButton) {
                handleSettingsClick();
            } else if (view == rewardButton) {
                handleRewardClick();
            }
        }
    };

    static {
        // Runs once when the class is loaded, before any instance of the activity is created.
        enableWebViewDebugging();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityInitializer.init(this);
        setContentView(R.layout.activity_splash);
        // Called only for its side effect of recording the install source once; the boolean result
        // is ignored here.
        isPlayStoreInstall(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Set default RequestConfiguration.
        RequestConfiguration requestConfiguration =
                MobileAds.getRequestConfiguration()
                        .toBuilder()
                        .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_T)

                        .build();
        // Set before MobileAds.initialize so the T content-rating cap applies from the first ad
        // request on.
        MobileAds.setRequestConfiguration(requestConfiguration);

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(getContext(), this::logInitializationStatus);

        // The notify_open extra marks a launch from a notification. Only its presence is tracked
        // as an event; its value is just logged.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("notify_open")) {
                String notifyOpen = getIntent().getExtras().getString("notify_open");
                Logger.debug(logTag, "notify_open::" + notifyOpen);
                trackEvent("notify_open", "Notification");
            }
        }
        // Runs before the buttons and list are set up, because it may wipe the cached response,
        // the stored token, three databases and the image caches that later steps read.
        resetAppDataIfNeeded();
        // Must come before the adapter is built below, because MoreAppListAdapter receives this
        // imageLoader (null if getInstance threw).
        initImageLoader();

        cameraButton = (TextView) findViewById(R.id.open_camera);
        galleryButton = (TextView) findViewById(R.id.open_gallery);
        albumButton = (TextView) findViewById(R.id.open_album);
        dashboardButton = (TextView) findViewById(R.id.open_dashboard);
        textButton = (TextView) findViewById(R.id.open_text);
        rateButton = (TextView) findViewById(R.id.open_rating);
        shareButton = (TextView) findViewById(R.id.open_shareapp);
        settingsButton = (TextView) findViewById(R.id.open_settings);

        cameraButton.setOnClickListener(clickListener);
        galleryButton.setOnClickListener(clickListener);
        albumButton.setOnClickListener(clickListener);
        dashboardButton.setOnClickListener(clickListener);
        textButton.setOnClickListener(clickListener);
        rateButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);
        settingsButton.setOnClickListener(clickListener);

        adContainer = (LinearLayout) findViewById(R.id.adContainerView);

        // The reward button uses the same listener, but its visibility is decided later in
        // loadMoreApps.
        rewardButton = findViewById(R.id.open_reward);
        rewardButton.setOnClickListener(clickListener);

        moreAppsImage = (ImageView) findViewById(R.id.ivIcon);
        // Starts hidden; loadMoreApps shows it only when at least one app is listed.
        moreAppsImage.setVisibility(View.GONE);

        recyclerView = (RecyclerView) findViewById(R.id.rvGrid);
        // Horizontal, non-reversed strip of apps.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        adapter = new MoreAppListAdapter(imageLoader);
        recyclerView.setAdapter(adapter);

        // Taps on a list item arrive in openMoreApp with that item's MoreAppData.
        adapter.setListener(this::openMoreApp);

        TextView privacyLabel = (TextView) findViewById(R.id.open_privacy);
        // The underline span covers the whole label, from 0 to its length. If this fails the text
        // stays plain, but the click listener is still attached.
        try {
            String label = getString(R.string.privacy_policy_label);
            SpannableString content = new SpannableString(label);
            content.setSpan(new UnderlineSpan(), 0, label.length(), 0);
            privacyLabel.setText(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        privacyLabel.setOnClickListener(this::openWebView);

        // A cached response is reused only when both the response and an FCM token are stored. A
        // missing one of them always queues a fresh load.
        if (AppUtils.getString(getContext(), "last_responce_data", "").length() != 0 && AppUtils.getString(getContext(), AppConstants.PREF_FCM_TOKEN, "").length() != 0) {
            String lastupdate = AppUtils.getString(getContext(), "last_responce_update_date", "0");
            String currentupdate = "" + System.currentTimeMillis();
            // Both values are millisecond timestamps held as strings; a never-set last update
            // defaults to "0", which gives a huge difference and so forces a refresh.
            long diff_millis = AppUtils.getTimeDifference(lastupdate, currentupdate);
            Logger.debug(logTag, "last_update:" + lastupdate);
            Logger.debug(logTag, "current_update:" + currentupdate);
            Logger.debug(logTag, "hour_different:" + diff_millis);
            // With the default interval of 3600000 ms (one hour), a response saved 1800000 ms ago
            // gives 0 < 1800000 < 3600000, so the cache is applied directly. A response saved two
            // hours ago, or a zero or negative difference such as after the clock moved back, goes
            // to the refresh branch.
            if (diff_millis < AppUtils.getLong(getContext(), "last_update_data_interval", 3600000L) && diff_millis > 0) {
                loadMoreApps();
            } else {
                // removeCallbacks before postDelayed keeps at most one loadDataTask queued; the
                // 100 ms delay lets onCreate finish first.
                handler.removeCallbacks(loadDataTask);
                handler.postDelayed(loadDataTask, 100);
            }
        } else {
            handler.removeCallbacks(loadDataTask);
            handler.postDelayed(loadDataTask, 100);
        }
    }

    /**
     * Logs only the names of the adapters in the status map, not their states.
     */
    private void logInitializationStatus(InitializationStatus initializationStatus) {
        String text = initializationStatus.getAdapterStatusMap().keySet().toString();
        Logger.debug(logTag, "initializationStatus:" + text);
    }

    /**
     * A null item is ignored. When offline it only shows the no-internet alert. Otherwise an
     * installed package is opened directly and a missing one opens its store page.
     */
    private void openMoreApp(MoreAppData appData) {
        if (appData != null) {
            if (!AppUtils.isNetworkAvailable(getContext())) {
                dialogUtils.showAlert(getContext(), getString(R.string.no_internet), getString(R.string.no_internet_msg), false);
                return;
            }
            if (AppUtils.isAppInstalled(getContext(), appData.package_name)) {
                AppConstants.openApp(getContext(), appData.package_name);
            } else {
                AppConstants.openPlayStore(getContext(), appData.package_name);
            }
        }
    }

    /**
     * Request code 108 is also used by openSettings. onActivityResult has no branch for it, so
     * returning only runs the shared dialog cleanup there.
     */
    private void openWebView(View view) {
        try {
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("web_url", getString(R.string.privacy_policy_url));
            startActivityForResult(intent, 108);
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    /**
     * Any failure is logged and leaves imageLoader null, which the adapter then receives as is.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Each action asks with its own permission code, so onRequestPermissionsResult can re-run the
     * same handler after a grant.
     */
    public void handleCameraClick() {
        if (!hasPermissions()) {
            askPermission(AppConstants.PERMISSION_CAMERA);
        } else {
            openCamera();
        }

    }

    /**
     * The body-parts gallery opens only when meta_data is stored, the network is up, the JSON has
     * a non-null body_parts or shayari_gallery key, and the parsed bodyPartsDatas list is
     * non-empty. Missing meta_data, no network, both keys null or an empty list all fall back to
     * the system image picker. If the JSON cannot be parsed, the error is logged and nothing
     * opens.
     */
    public void handleGalleryClick() {
        if (!hasPermissions()) {
            askPermission(AppConstants.PERMISSION_GALLERY);
        } else {
            if (AppUtils.getString(getContext(), "meta_data", "").length() != 0 && AppUtils.isNetworkAvailable(getContext())) {
                String meta_data = AppUtils.getString(getContext(), "meta_data", "");
                Logger.debug(logTag, "meta_data:" + meta_data);
                try {
                    JSONObject jsonObject = new JSONObject(meta_data);
                    // isNull is true both for a missing key and for an explicit JSON null.
                    if (!jsonObject.isNull("body_parts") ||
                            !jsonObject.isNull("shayari_gallery")) {
                        Type returnType = new TypeToken<MetaDataCategory>() {}.getType();
                        // Gson maps the whole meta_data document, not just the matched key, onto
                        // MetaDataCategory.
                        MetaDataCategory metaDataBodyPart = new Gson().fromJson(meta_data, returnType);
                        if (metaDataBodyPart != null && metaDataBodyPart.bodyPartsDatas != null && !metaDataBodyPart.bodyPartsDatas.isEmpty()) {
                            runAction(this::openBodyPartsGallery, 1);
                        } else {
                            openImagePicker();
                        }
                    } else {
                        openImagePicker();
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            } else {
                openImagePicker();
            }
        }
    }

    /**
     * Its result, code 314, can carry either body_parts_path or a crop_path and image_path pair;
     * onActivityResult handles both.
     */
    private void openBodyPartsGallery() {
        startActivityForResult(new Intent(getContext(), BackgroundsGalleryActivity.class), 314);
    }

    public void handleAlbumClick() {
        if (!hasPermissions()) {
            askPermission(AppConstants.PERMISSION_ALBUM);
        } else {
            runAction(this::openAlbum, 1);
        }

    }

    /**
     * onActivityResult has no branch named for REQUEST_ALBUM, so the return from the album only
     * runs the shared cleanup.
     */
    private void openAlbum() {
        Intent intent = new Intent(getContext(), AlbumActivity.class);
        startActivityForResult(intent, AppConstants.REQUEST_ALBUM);
    }

    /**
     * A non-null shayari_category in meta_data opens StatusActivity. A null or missing key,
     * unparsable JSON, or no stored meta_data opens TextActivity through one of the three
     * identical selector methods.
     */
    public void handleTextClick() {
        if (!hasPermissions()) {
            askPermission(AppConstants.PERMISSION_TEXT);
        } else {
            if (AppUtils.getString(getContext(), "meta_data", "").length() != 0) {
                String meta_data = AppUtils.getString(getContext(), "meta_data", "");
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(meta_data);
                    if (!jsonObject.isNull("shayari_category")) {
                        runAction(this::openStatusList, 1);
                    } else {
                        runAction(this::openTextSelector, 1);
                    }
                } catch (Exception e) {
                    Logger.error(e);
                    runAction(this::openTextSelectorOnError, 1);
                }
            } else {
                runAction(this::openTextSelectorDefault, 1);
            }
        }
    }

    /**
     * StatusActivity and every TextActivity variant share request code 318, which onActivityResult
     * does not handle.
     */
    private void openStatusList() {
        Intent intent = new Intent(getContext(), StatusActivity.class);
        intent.putExtra("is_select", false);
        startActivityForResult(intent, 318);
    }

    private void openTextSelector() {
        Intent intent = new Intent(getContext(), TextActivity.class);
        intent.putExtra("is_select", false);
        startActivityForResult(intent, 318);
    }

    /**
     * Builds the same intent as openTextSelector; it is the target used after a JSON parse error.
     */
    private void openTextSelectorOnError() {
        Intent intent = new Intent(getContext(), TextActivity.class);
        intent.putExtra("is_select", false);
        startActivityForResult(intent, 318);
    }

    /**
     * Builds the same intent again; it is the target used when no meta_data is stored.
     */
    private void openTextSelectorDefault() {
        Intent intent = new Intent(getContext(), TextActivity.class);
        intent.putExtra("is_select", false);
        startActivityForResult(intent, 318);
    }

    public void handleDashboardClick() {
        if (!hasPermissions()) {
            askPermission(AppConstants.PERMISSION_DASHBOARD);
        } else {
            runAction(this::openDashboard, 1);
        }
    }

    /**
     * Opens with is_select false under REQUEST_DASHBOARD; that code has no branch of its own in
     * onActivityResult.
     */
    private void openDashboard() {
        Intent intent = new Intent(getContext(), DashboardActivity.class);
        intent.putExtra("is_select", false);
        startActivityForResult(intent, AppConstants.REQUEST_DASHBOARD);
    }

    /**
     * Each listed code re-enters its own handler only if hasPermissions now passes, so a denial
     * does nothing. Codes not listed here, such as PERMISSION_EDITOR from startEditor, get no
     * follow-up call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == AppConstants.PERMISSION_ALBUM) {
            if (hasPermissions()) {
                handleAlbumClick();
            }
        } else if (requestCode == AppConstants.PERMISSION_DASHBOARD) {
            if (hasPermissions()) {
                handleDashboardClick();
            }
        } else if (requestCode == AppConstants.PERMISSION_TEXT) {
            if (hasPermissions()) {
                handleTextClick();
            }
        } else if (requestCode == AppConstants.PERMISSION_GALLERY) {
            if (hasPermissions()) {
                handleGalleryClick();
            }
        } else if (requestCode == AppConstants.PERMISSION_CAMERA) {
            if (hasPermissions()) {
                handleCameraClick();
            }
        }

    }

    /**
     * The first launch of each app version does a full reset. A per-version key (PREF_CHECK_UPDATE
     * plus the app version, default true) decides this. Every later launch of that version clears
     * the databases and image caches only once enough days have passed since last_user_update.
     */
    public void resetAppDataIfNeeded() {
        if (AppUtils.getBoolean(getContext(), AppConstants.PREF_CHECK_UPDATE + AppUtils.getAppVersion(getContext()), true)) {
            // The flag is cleared before the reset work, so an exception partway through still
            // does not repeat the reset on the next launch of this version.
            AppUtils.putBoolean(getContext(), AppConstants.PREF_CHECK_UPDATE + AppUtils.getAppVersion(getContext()), false);
            Logger.debug(logTag, "checkForUpdate");
            try {
                // Emptying last_responce_data and the token makes onCreate take the fresh-load
                // branch on this launch.
                AppUtils.putString(getContext(), "last_responce_data", "");
                AppUtils.putString(getContext(), AppConstants.PREF_FCM_TOKEN, "");
                AppUtils.putString(getContext(), "facebook_banner_id", "");
                AppUtils.putString(getContext(), "facebook_interstitial_id", "");
                AppUtils.putString(getContext(), "facebook_native_banner_id", "");
                AppUtils.putString(getContext(), "facebook_native_id", "");
                CategoryDatabase categoryDatabase = new CategoryDatabase(getContext());
                categoryDatabase.clearData();
                DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
                databaseHelper.clearData();
                StatusDatabase statusDatabase = new StatusDatabase(getContext());
                statusDatabase.clearData();
                // The loader is stopped before both caches are cleared. last_user_update is
                // written only inside this check, so the day count restarts only when a loader
                // instance exists.
                ImageLoader imageLoader = ImageLoader.getInstance();
                if (imageLoader != null) {
                    imageLoader.stop();
                    imageLoader.clearDiskCache();
                    imageLoader.clearMemoryCache();
                    AppUtils.putString(getContext(), "last_user_update", AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy"));
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        } else {
            // A missing last_user_update defaults to an old fixed date, so a never-set value
            // counts as many days old and triggers a clear.
            String last_user_update = AppUtils.getString(getContext(), "last_user_update", "01-01-2016");
            String current_update = AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy");
            // Both dates are stored as dd-MM-yyyy and are rewritten as yyyy-MM-dd before
            // getDayDifference compares them.
            int day_different = AppUtils.getDayDifference(AppUtils.convertDateFormat(last_user_update, "dd-MM-yyyy", "yyyy-MM-dd"), AppUtils.convertDateFormat(current_update, "dd-MM-yyyy", "yyyy-MM-dd"));
            Logger.debug(logTag, "last_update:" + last_user_update);
            Logger.debug(logTag, "current_update:" + current_update);
            Logger.debug(logTag, "day_different:" + day_different);
            // The default clear_data_count is 2. If the difference comes back as 3 the stores are
            // cleared; at 2 or fewer they are kept.
            if (day_different > AppUtils.getInt(getContext(), "clear_data_count", 2)) {
                try {
                    CategoryDatabase categoryDatabase = new CategoryDatabase(getContext());
                    categoryDatabase.clearData();
                    DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
                    databaseHelper.clearData();
                    StatusDatabase statusDatabase = new StatusDatabase(getContext());
                    statusDatabase.clearData();
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    if (imageLoader != null) {
                        imageLoader.stop();
                        imageLoader.clearDiskCache();
                        imageLoader.clearMemoryCache();
                        // Restarts the day count from today after a successful clear.
                        AppUtils.putString(getApplicationContext(), "last_user_update", AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy"));
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }
    }

    /**
     * Shared image handle. openCamera sets it to a new file, the 222 and 333 results may replace
     * or null it, and onImagePicked and openCropScreen read it.
     */
    File imageFile;

    public void openCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
            imageFile = AppUtils.createImageFile();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Logger.debug(logTag, "SDK >= N 24");
                Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", imageFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            } else {
                Logger.debug(logTag, "SDK: " + Build.VERSION.SDK_INT);
                Uri uri = Uri.fromFile(imageFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
            // The result arrives as request code 222.
            startActivityForResult(intent, 222);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public void openImagePicker() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, 333);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Goes on only when imageFile is set and exists on disk; otherwise it shows an error toast and
     * stays on this screen.
     */
    public void onImagePicked() {
        if (imageFile != null && imageFile.exists()) {
            runAction(this::openCropScreen, 1);
        } else {
            dialogUtils.showToast(getContext(), getString(R.string.open_image_picker_error));
        }
    }

    /**
     * Sends the absolute file path, not a Uri, under the image_uri key; the crop result returns as
     * request code 218.
     */
    private void openCropScreen() {
        String filePath = imageFile.getAbsolutePath();
        Logger.debug(logTag, "file_path::" + filePath);
        Intent intent = new Intent(getContext(), CropActivity.class);
        intent.putExtra("image_uri", filePath);
        startActivityForResult(intent, 218);
    }

    /**
     * Asks for PERMISSION_EDITOR if needed. Otherwise it opens the editor through runAction with
     * both paths captured in a lambda.
     */
    private void startEditor(String image_path, String crop_path) {
        if (!hasPermissions()) {
            askPermission(AppConstants.PERMISSION_EDITOR);
        } else {
            try {
                runAction(() -> openMainEditor(image_path, crop_path), 1);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Request code 9824 has no branch in onActivityResult.
     */
    private void openMainEditor(String image_path, String crop_path) {
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.putExtra("image_path", image_path);
        intent.putExtra("crop_path", crop_path);
        startActivityForResult(intent, 9824);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each result first hides the progress dialog and the helper's dialog, whichever screen it
        // comes from.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            showProgress(false);
            dialogUtils.dismiss();
        } catch (Exception e) {
            Logger.error(e);
        }
        // Coming back from the network settings re-runs the data load after 1 s. Every other branch acts only on RESULT_OK.
        if (requestCode == DialogHelper.REQUEST_NETWORK_SETTINGS) {
            handler.removeCallbacks(loadDataTask);
            handler.postDelayed(loadDataTask, 1000);
        } else if (requestCode == 222) {
            if (resultCode == RESULT_OK) {
                boolean success = true;
                if (imageFile == null) {
                    success = false;
                } else if (!imageFile.exists()) {
                    success = false;
                }
                if (!success) {
                    if (data != null && data.getData() != null) {
                        Uri originalUri = data.getData();
                        Logger.debug(logTag, "fileUri Temp : " + originalUri.getPath());
                        String selectedImagePath = FilePathHelper.getPath(getContext(), originalUri);
                        if (selectedImagePath != null && selectedImagePath.length() != 0) {
                            imageFile = new File(selectedImagePath);
                            Logger.debug(logTag, "fileUri : " + imageFile.getAbsolutePath());
                        }
                    }
                }
                onImagePicked();
            }
        } else if (requestCode == 333) {
            if (resultCode == RESULT_OK) {
                // Cleared first, so a leftover camera file is never cropped when the picker
                // returns no usable path.
                imageFile = null;
                if (data != null && data.getData() != null) {
                    Uri selectedImage = data.getData();
                    Logger.debug(logTag, "tmp_fileUri : " + selectedImage.getPath());
                    // A null or empty path from FilePathHelper leaves imageFile null, which
                    // onImagePicked reports with a toast.
                    String selectedImagePath = FilePathHelper.getPath(getContext(), selectedImage);
                    if (selectedImagePath != null && selectedImagePath.length() != 0) {
                        Logger.debug(logTag, "selectedImagePath : " + selectedImagePath);
                        imageFile = new File(selectedImagePath);
                        Logger.debug(logTag, "fileUri : " + imageFile.getAbsolutePath());
                    }
                }
                onImagePicked();
            }
        } else if (requestCode == 218) {
            // Both crop_path and image_path must be present and non-empty; otherwise the result is
            // ignored without any message.
            if (resultCode == RESULT_OK && data != null
                    && data.getExtras() != null) {
                if (data.getExtras().containsKey("crop_path") && data.getExtras().containsKey("image_path")) {
                    String crop_path = data.getStringExtra("crop_path");
                    String image_path = data.getStringExtra("image_path");
                    if (crop_path != null && crop_path.length() != 0
                            && image_path != null && image_path.length() != 0) {
                        Logger.debug(logTag, "crop_path::" + crop_path);
                        Logger.debug(logTag, "image_path::" + image_path);
                        try {
                            startEditor(image_path, crop_path);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (requestCode == 314) {
            // body_parts_path takes priority and is passed as both the image and the crop path.
            // Only when it is absent is the crop_path and image_path pair tried, with the same
            // non-empty rules as the crop result.
            if (resultCode == RESULT_OK && data != null
                    && data.getExtras() != null) {
                if (data.getExtras().containsKey("body_parts_path")) {
                    String bodyParts_path = data.getStringExtra("body_parts_path");
                    if (bodyParts_path != null && bodyParts_path.length() != 0) {
                        Logger.debug(logTag, "body_parts_path::" + bodyParts_path);
                        startEditor(bodyParts_path, bodyParts_path);
                    }
                } else if (data.getExtras().containsKey("crop_path") && data.getExtras().containsKey("image_path")) {
                    String crop_path = data.getStringExtra("crop_path");
                    String image_path = data.getStringExtra("image_path");
                    if (crop_path != null && crop_path.length() != 0
                            && image_path != null && image_path.length() != 0) {
                        Logger.debug(logTag, "crop_path::" + crop_path);
                        Logger.debug(logTag, "image_path::" + image_path);
                        try {
                            startEditor(image_path, crop_path);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Closes any current alert first, so alertDialog refers to at most one dialog. The app name
     * fills both the title and the message format strings.
     */
    public void showRateDialog() {
        try {
            dismissAlertDialog();
            String appTitle = getString(R.string.app_name);
            String title = String.format(getString(R.string.rate_title), appTitle);
            String message = String.format(getString(R.string.rate_message), appTitle);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.rate_yes, this::onRateConfirm);
            builder.setNegativeButton(R.string.rate_later, SplashActivity::onDialogDismiss);
            alertDialog = builder.create();
            alertDialog.show();

            // Button colors are set after show(), because AlertDialog.getButton returns null until
            // the dialog has been created and shown.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorTheme));
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.textColor));
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    /**
     * Dismisses the dialog before handing off to rateApp; any error is logged.
     */
    private void onRateConfirm(DialogInterface dialog, int whichButton) {
        try {
            if (dialog != null) dialog.dismiss();
            AppConstants.rateApp(getContext());
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Static because it uses nothing from the activity; it is shared in style with onRewardCancel.
     */
    private static void onDialogDismiss(DialogInterface dialog, int whichButton) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Lazily creates one spinner that cannot be cancelled and reuses it. Showing does nothing if
     * it is already visible, and hiding does nothing if it is null or already hidden. Errors, for
     * example after the window is gone, are only logged.
     */
    private void showProgress(boolean show) {
        if (show) {
            try {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getString(R.string.loading_msg));
                }
                if (progressDialog != null) {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        } else {
            try {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    /**
     * The token request is asynchronous; onFcmTokenResult runs when it completes, whether it
     * succeeded or failed.
     */
    private void requestFcmToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(this::onFcmTokenResult);
    }

    /**
     * A successful non-empty token is stored and sets tokenReceived. If it is still false, the
     * flag is set anyway and loadDataTask is queued again in 2000 ms, so there is at most one
     * retry. fetchAppData runs only on the first completion per activity instance, with whatever
     * token is stored then, which may be empty. A token from the retry is saved but does not
     * trigger a second fetch.
     */
    private void onFcmTokenResult(Task<InstanceIdResult> task) {
        if (!task.isSuccessful()) {
            if (task.getException() != null) task.getException().printStackTrace();
            Logger.debug(logTag, "getInstanceId failed");
        } else if (task.getResult() != null) {
            // Get new Instance ID token
            InstanceIdResult result = task.getResult();
            String token = result.getToken();
            if (token.length() != 0) {
                AppUtils.putString(getContext(), AppConstants.PREF_FCM_TOKEN, token);
                Logger.debug(logTag, "FCM PackageName: " + getPackageName() + "\nToken : "
                        + AppUtils.getString(getContext(), AppConstants.PREF_FCM_TOKEN, ""));
                tokenReceived = true;
            }
        }

        try {
            if (!tokenReceived) {
                Log.e(logTag, "RegID not find.");
                tokenReceived = true;
                handler.removeCallbacks(loadDataTask);
                handler.postDelayed(loadDataTask, 2000);
            } else {
                Log.e(logTag, "RegID try completed.");
            }
            if (!serverRequested) {
                serverRequested = true;
                String fcmToken = AppUtils.getString(getContext(), AppConstants.PREF_FCM_TOKEN, "");
                fetchAppData(fcmToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both flags live for this activity instance and are never reset, which limits the retry and
     * the server request to one each.
     */
    boolean tokenReceived = false;
    boolean serverRequested = false;

    /**
     * Offline with a cached response, nothing is shown here; offline without one, the no-internet
     * alert appears. Online, any request from an earlier client is cancelled before a new one is
     * made.
     */
    public void fetchAppData(final String fcmToken) {
        if (AppUtils.isNetworkAvailable(getContext())) {
            try {
                RequestParams params = ApiRequests.buildParams(getContext());
                if (httpClient != null) {
                    httpClient.cancelRequests(getContext(), true);
                }
                // Arguments are fixNoHttpResponseException false, HTTP port 80 and HTTPS port 443.
                httpClient = new AsyncHttpClient(false, 80, 443);
                AppUtils.configureClient(getContext(), httpClient, false);
                httpClient.post(getContext(), ApiRequests.getUrl(), params, new AppDataResponseHandler(fcmToken));
            } catch (Exception e) {
                Logger.error(e);
            }
        } else {
            if (AppUtils.getString(getContext(), "last_responce_data", "").length() == 0) {
                dialogUtils.showAlert(getContext(), getString(R.string.no_internet), getString(R.string.no_internet_msg), true);
            }
        }
    }

    /**
     * Keeps the token the request was sent with, so onSuccess can decide whether to stamp the
     * refresh time.
     */
    private class AppDataResponseHandler extends AsyncHttpResponseHandler {

        private String fcmToken;

        AppDataResponseHandler(final String fcmToken) {
            this.fcmToken = fcmToken;
        }

        @Override
        public void onStart() {
            super.onStart();
            // The blocking spinner appears only on a cold start with no cached response; with a
            // cache the screen stays usable during the refresh.
            if (AppUtils.getString(getContext(), "last_responce_data", "").length() == 0) {
                showProgress(true);
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                // Decodes the body with the charset named by the utf_8 string resource.
                String responce = new String(responseBody, getString(R.string.utf_8));
                if (responce.length() > 0) {
                    Logger.debug(logTag, "UpdateAppData response:" + responce);
                    Type returnType = new TypeToken<ResponseApp>() {}.getType();
                    ResponseApp responseApp = new Gson().fromJson(responce, returnType);
                    if (responseApp != null) {
                        // Only statuscode 1 is stored and applied. Any other code leaves the cache
                        // untouched, and loadMoreApps is not called from this path.
                        if (responseApp.statuscode == 1) {
                            // The refresh time is stamped only when the request carried a
                            // non-empty token. Otherwise the previous stamp stays, so the next
                            // launch's one-hour check does not treat this response as fresh.
                            if (this.fcmToken != null && this.fcmToken.length() != 0) {
                                Log.e(logTag, "UpdateAppData Try Complete With Fcm Token");
                                AppUtils.putString(getContext(), "last_responce_update_date", "" + System.currentTimeMillis());
                            } else {
                                Log.e(logTag, "UpdateAppData Try Complete Without Fcm Token");
                            }
                            AppUtils.putString(getContext(), "last_responce_data", responce);
                            loadMoreApps();
                        }
                    }
                } else {
                    // An empty body falls back to the cached response when one exists.
                    if (AppUtils.getString(getContext(), "last_responce_data", "").length() != 0) {
                        loadMoreApps();
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            }

        }

        @Override
        public void onFinish() {
            // Runs after either success or failure, so the spinner from onStart is always hidden.
            super.onFinish();
            showProgress(false);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            // A failed request also falls back to the cached response; with no cache nothing
            // further is shown.
            Logger.debug(logTag, "error:" + e.getMessage());
            showProgress(false);
            if (AppUtils.getString(getContext(), "last_responce_data", "").length() != 0) {
                loadMoreApps();
            }
        }
    }

    /**
     * Compares the installer package with the two listed names. The "Install Store" flag is shared
     * by all three branches, so only the first launch's outcome is ever tracked. Any exception is
     * logged and the method returns true, counting the install as valid.
     */
    public boolean isPlayStoreInstall(final Context context) {
        boolean install_from_playstore = false;
        try {
            List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
            final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if (installer != null && validInstallers.contains(installer)) {
                // valid
                install_from_playstore = true;
                if (!AppUtils.getBoolean(getContext(), "Install Store", false)) {
                    AppUtils.putBoolean(getContext(), "Install Store", true);
                    trackEvent("Install From Play Store", installer);
                }
            } else {
                // invalid
                install_from_playstore = false;
                if (installer != null) {
                    if (!AppUtils.getBoolean(getContext(), "Install Store", false)) {
                        AppUtils.putBoolean(getContext(), "Install Store", true);
                        trackEvent("Install From Other Store", installer);
                    }
                } else {
                    // unknown
                    if (!AppUtils.getBoolean(getContext(), "Install Store", false)) {
                        AppUtils.putBoolean(getContext(), "Install Store", true);
                        trackEvent("Install From Other Store", "Unknown");
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
            return true;
        }
        return install_from_playstore;
    }

    /**
     * Checks two fixed packages in order; getPackageInfo throws NameNotFoundException when a
     * package is absent. It returns true as soon as one is found and false if neither is. Each
     * package has its own flag, so its Available or Not Available event is tracked once only.
     */
    public boolean isFacebookInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", PackageManager.GET_META_DATA);
            if (!AppUtils.getBoolean(getContext(), "Install Fb", false)) {
                AppUtils.putBoolean(getContext(), "Install Fb", true);
                trackEvent("Install Fb", "Available");
            }

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            if (!AppUtils.getBoolean(getContext(), "Install Fb", false)) {
                AppUtils.putBoolean(getContext(), "Install Fb", true);
                trackEvent("Install Fb", "Not Available");
            }
            try {
                context.getPackageManager().getPackageInfo("com.facebook.lite", PackageManager.GET_META_DATA);
                if (!AppUtils.getBoolean(getContext(), "Install Fb Lite", false)) {
                    AppUtils.putBoolean(getContext(), "Install Fb Lite", true);
                    trackEvent("Install Fb Lite", "Available");
                }
                return true;
            } catch (PackageManager.NameNotFoundException ef) {
                if (!AppUtils.getBoolean(getContext(), "Install Fb Lite", false)) {
                    AppUtils.putBoolean(getContext(), "Install Fb Lite", true);
                    trackEvent("Install Fb Lite", "Not Available");
                }
            }
        }
        return false;
    }

    /**
     * Removes its own pending posts first, so a duplicate post cannot run again. Online it starts
     * the token and fetch chain. Offline it applies the cached response, or shows the no-internet
     * alert when there is none.
     */
    Runnable loadDataTask = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(loadDataTask);
            Logger.debug(logTag, "FCM PackageName: " + getPackageName() + "\nToken : "
                    + AppUtils.getString(getContext(), AppConstants.PREF_FCM_TOKEN, ""));
            if (AppUtils.isNetworkAvailable(getContext())) {
                requestFcmToken();
            } else {
                if (AppUtils.getString(getContext(), "last_responce_data", "").length() != 0) {
                    loadMoreApps();
                } else {
                    dialogUtils.showAlert(getContext(), getString(R.string.no_internet), getString(R.string.no_internet_msg), true);
                }
            }
        }
    };

    /**
     * One list is reused: loadMoreApps clears it, refills it and hands it to the adapter, and
     * onDestroy clears it.
     */
    private ArrayList<MoreAppData> moreApps = new ArrayList<MoreAppData>();

    /**
     * Applies four groups of settings from the stored response, then adjusts the ad flag, the
     * list, the update dialog and the reward button. Everything is wrapped in one try, so an early
     * failure skips the steps after it, including initAds and loadBanner.
     */
    public void loadMoreApps() {
        try {
            AppDataHelper.applyAppSettings(getContext());
            AppDataHelper.applyAdSettings(getContext());
            AppDataHelper.applyMetaData(getContext());
            AppDataHelper.applyExtraSettings(getContext());
            // When show_progress is set, the boolean ad flag is forced to false if the installer
            // is not one of the listed store installers, or if neither package checked by
            // isFacebookInstalled exists. These calls also record their one-time tracking events.
            if (AppUtils.getBoolean(getContext(), "show_progress", false)) {
                if (isPlayStoreInstall(getContext())) {
                    if (!isFacebookInstalled(getContext())) {
                        if (AppUtils.getBoolean(getContext(), "facebook_ad", false)) {
                            AppUtils.putBoolean(getContext(), "facebook_ad", false);
                        }
                    }
                } else {
                    if (AppUtils.getBoolean(getContext(), "facebook_ad", false)) {
                        AppUtils.putBoolean(getContext(), "facebook_ad", false);
                    }
                }
            }

            // setDataLoaded and the adapter refill run after the settings are applied.
            AppUtils.setDataLoaded(true, getContext());
            moreApps.clear();
            moreApps.addAll(AppDataHelper.getMoreApps(getContext()));
            if (moreApps.size() > 0) {
                Logger.debug(logTag, "moreAppDataArrayList:" + moreApps.size());
                adapter.setMoreApps(moreApps);
                moreAppsImage.setVisibility(View.VISIBLE);
            } else {
                adapter.setMoreApps(moreApps);
                moreAppsImage.setVisibility(View.GONE);
            }
            // When an update is required, any queued load is cancelled before the update dialog is
            // shown.
            if (AppDataHelper.isUpdateRequired(getContext())) {
                handler.removeCallbacks(loadDataTask);
                dialogUtils.showUpdateDialog(getContext());
            }

            // The reward button shows only when all of these hold: the network is up,
            // check_google_rewarded_video_ad is true, a rewarded video id is configured, and
            // add_data equals exactly 4. Any other combination hides it.
            if (AppUtils.isNetworkAvailable(getContext())) {
                if (AppUtils.getBoolean(getContext(), "check_google_rewarded_video_ad", false)) {
                    if (new AdConfig().getRewardedVideoId(getContext()).length() != 0) {
                        if (AppUtils.getInt(getContext(), "add_data", 0) == 4) {
                            rewardButton.setVisibility(View.VISIBLE);
                        } else {
                            rewardButton.setVisibility(View.GONE);
                        }
                    } else {
                        rewardButton.setVisibility(View.GONE);
                    }
                } else {
                    rewardButton.setVisibility(View.GONE);
                }
            } else {
                rewardButton.setVisibility(View.GONE);
            }
            // Ads are set up last, after the ad settings above have been written.
            initAds();
            loadBanner();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Dismisses the dialog if it is showing, then cancels it and drops the reference so the next
     * dialog starts clean; errors are only logged.
     */
    private void dismissAlertDialog() {
        try {
            if (alertDialog != null) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog.cancel();
                alertDialog = null;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Rating needs the network; offline it shows the alert instead of the dialog.
     */
    public void handleRateClick() {
        try {
            if (!AppUtils.isNetworkAvailable(getContext())) {
                dialogUtils.showAlert(getContext(), getString(R.string.no_internet), getString(R.string.no_internet_msg), false);
                return;
            }
            showRateDialog();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Sharing is also gated on network availability.
     */
    public void handleShareClick() {
        try {
            if (!AppUtils.isNetworkAvailable(getContext())) {
                dialogUtils.showAlert(getContext(), getString(R.string.no_internet), getString(R.string.no_internet_msg), false);
                return;
            }
            AppConstants.shareApp(getContext());
        } catch (Exception e) {
            Logger.error(e);
        }
    }


    public void handleSettingsClick() {
        try {
            runAction(this::openSettings, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses request code 108 like the privacy page, so its return only runs the shared cleanup.
     */
    private void openSettings() {
        Intent intent = new Intent(getContext(), SettingActivity.class);
        startActivityForResult(intent, 108);
    }

    @Override
    public void onBackPressed() {
        // The first back press starts a 3000 ms timer and shows a hint. A second press while the
        // timer is active finishes with RESULT_OK.
        if (ExitTimer.isActive()) {
            setResult(RESULT_OK);
            super.onBackPressed();
        } else {
            ExitTimer.start(3000L);
            Toast.makeText(getContext(), getString(R.string.click_again_exit), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Shows how many minutes the reward adds, then shows the ad on OK if it is already loaded, or
     * loads it first.
     */
    public void handleRewardClick() {
        try {
            dismissAlertDialog();
            long remaining_time = AppUtils.getLong(getContext(), "rewarded_video_ad_impressions_interval_temp", 0L)
                    + AppUtils.getLong(getContext(), "rewarded_video_ad_impressions_interval", 0L);
            // Example: a temp of 600000 ms plus an interval of 1200000 ms gives 1800000 ms, shown
            // as 30. toMinutes truncates, so 90000 ms is shown as 1.
            long minutes = TimeUnit.MILLISECONDS.toMinutes(remaining_time);
            String message = String.format(getString(R.string.start_reward), "" + minutes);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // The formatted message is parsed as HTML before it is shown.
            builder.setMessage(Html.fromHtml(message));
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ic_ok, this::onRewardConfirm);
            builder.setNegativeButton(R.string.ic_cancel, SplashActivity::onRewardCancel);
            alertDialog = builder.create();
            alertDialog.show();

            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme));
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme));

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Shows a loaded ad at once. Otherwise loadRewardedAd fetches one, and its
     * onRewardedVideoAdLoaded callback shows it.
     */
    private void onRewardConfirm(DialogInterface dialog, int whichButton) {
        try {
            if (dialog != null) dialog.dismiss();
            if (isRewardedAdLoaded()) {
                rewardedVideoAd.show();
            } else {
                loadRewardedAd();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Static like onDialogDismiss; it only closes the dialog.
     */
    private static void onRewardCancel(DialogInterface dialog, int whichButton) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * setWebContentsDebuggingEnabled exists only from API 19, so the runtime check guards it. The
     * annotation only tells lint about the API level.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void enableWebViewDebugging() {
        // Since Android Kitkat (4.4), it is possible to debug applications using all
        // WebKit inspector tools.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The rewarded ad is resumed and paused together with the activity.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(this);
        }
    }

    @Override
    public void onDestroy() {
        // The pending task and HTTP requests are cancelled first, so no callback reaches this
        // screen during teardown. Dialogs and the rewarded ad are closed next.
        try {
            handler.removeCallbacks(loadDataTask);
            if (httpClient != null) {
                httpClient.cancelRequests(getContext(), true);
            }
            showProgress(false);
            dialogUtils.dismiss();
            dismissAlertDialog();
            if (rewardedVideoAd != null) {
                rewardedVideoAd.destroy(this);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        // The list teardown has its own try, so a failure above does not skip it. super.onDestroy
        // runs last.
        try {
            moreApps.clear();
            adapter.clear();
            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }


    /**
     * Shows the spinner and hides the ad container while loading. A new listener is attached on
     * every call. loadAd is called only if the shared instance has no ad loaded yet.
     */
    private void loadRewardedAd() {
        showProgress(true);
        adContainer.setVisibility(View.GONE);
        // MobileAds returns a single shared rewarded video instance, so the listener set here
        // replaces any earlier one.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getContext());
        rewardedVideoAd.setUserId(AppUtils.getUserId(getContext()));
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLeftApplication() {
                Logger.debug(logTag, "onRewardedVideoAdLeftApplication");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                Logger.debug(logTag, "onRewardedVideoAdClosed");
            }

            // On failure the spinner and the container are hidden, and the error code is tracked
            // and logged before the message is shown.
            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                showProgress(false);
                Logger.debug(logTag, "onRewardedVideoAdFailedToLoad AdError:" + i);
                trackAdEvent("Admob", "Rewarded Video " + i);
                adContainer.setVisibility(View.GONE);
                dialogUtils.showMessage(getContext(), getString(R.string.load_ad), true, false);
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                showProgress(false);
                Logger.debug(logTag, "onRewardedVideoAdLoaded");
                trackAdEvent("Admob", "Banner Impression");
                adContainer.setVisibility(View.VISIBLE);
                // The user already confirmed in the dialog, so the ad is shown as soon as it
                // loads.
                if (isRewardedAdLoaded()) {
                    rewardedVideoAd.show();
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {
                Logger.debug(logTag, "onRewardedVideoAdOpened");
            }

            @Override
            public void onRewardedVideoCompleted() {
                Logger.debug(logTag, "onRewardedVideoCompleted");
            }

            @Override
            public void onRewardedVideoStarted() {
                Logger.debug(logTag, "onRewardedVideoStarted");
            }

            // Adds the configured interval to the stored temp total: with an interval of 1200000
            // ms, a temp of 0 becomes 1200000 and the next reward makes 2400000. The current time
            // is saved too. The ad is then destroyed and set to null, so the next confirm loads a
            // new one.
            @Override
            public void onRewarded(RewardItem rewardItem) {
                Logger.debug(logTag, " onRewardedVideo! getType: " + rewardItem.getType() + " getAmount: " + rewardItem.getAmount());
                trackAdClick("Admob", "Banner Add Clicked");
                adContainer.setVisibility(View.VISIBLE);
                long total_remaining_time = AppUtils.getLong(getContext(), "rewarded_video_ad_impressions_interval_temp", 0L)
                        + AppUtils.getLong(getContext(), "rewarded_video_ad_impressions_interval", 0L);
                AppUtils.putLong(getContext(), "rewarded_video_ad_impressions_interval_temp", total_remaining_time);
                AppUtils.putLong(getContext(), "rewarded_video_ad_previous_load_add_timemills", System.currentTimeMillis());
                if (rewardedVideoAd != null) {
                    rewardedVideoAd.destroy(getContext());
                    rewardedVideoAd = null;
                }
            }
        });
        if (!rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.loadAd(new AdConfig().getRewardedVideoId(getContext()), buildAdRequest());
        }
    }

    /**
     * Null-safe check; true only when an ad object exists and reports a loaded ad.
     */
    private boolean isRewardedAdLoaded() {
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            return true;
        }
        return false;
    }
}
