/*
 * Robolectric tests of SplashActivity's app-data load against StubServer, whose base URL is
 * written to the api_base_url preference before each start. They check the preferences that a load
 * writes: the cached response, its fetch time, meta_data, category_id and the token. They also
 * check when a second start reads the cache instead of the server, how a tap on a more-app acts
 * online and offline, and when the update dialog appears. Each test waits with
 * TestSupport.waitFor, because the load and the icons arrive asynchronously.
 */
package com.welralio.tattoodesigns;

import static com.welralio.tattoodesigns.HomeScreenTest.dialogText;
import static com.welralio.tattoodesigns.TestSupport.idle;
import static com.welralio.tattoodesigns.TestSupport.offline;
import static com.welralio.tattoodesigns.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welralio.tattoodesigns.utils.AppConstants;
import com.welralio.tattoodesigns.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The home screen's data load from the API stand-in: caching, the more-apps strip, the
 * update dialog, and what failures leave.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

    /**
     * The application returned by TestSupport.setUp, used for preferences and strings.
     */
    private Application app;

    @Before
    public void setUp() {
        app = TestSupport.setUp();
        // not a version's first start, which would wipe the cache
        AppUtils.putBoolean(app, AppConstants.PREF_CHECK_UPDATE + AppUtils.getAppVersion(app), false);
    }

    private SplashActivity start(StubServer server) {
        // Written before the activity is built, so this start's load uses this server.
        AppUtils.putString(app, "api_base_url", server.baseUrl());
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static RecyclerView strip(SplashActivity activity) {
        return activity.findViewById(R.id.rvGrid);
    }

    private static ImageView icon(SplashActivity activity, int position) {
        RecyclerView.ViewHolder holder = strip(activity).findViewHolderForAdapterPosition(position);
        // A holder exists only for positions that are laid out; returning null lets waitFor try
        // again.
        return holder == null ? null : holder.itemView.findViewById(R.id.iv_icon);
    }

    private String cache() {
        // The cached response, read under the key exactly as the app spells it.
        return AppUtils.getString(app, "last_responce_data", "");
    }

    @Test
    public void onlineStartCachesTheAppDataAndShowsTheMoreAppsWithIcons() throws Exception {
        try (StubServer server = new StubServer()) {
            SplashActivity activity = start(server);
            // Waits for both the cached text and a list of two more-apps.
            waitFor(() -> cache().length() > 0 && strip(activity).getAdapter().getItemCount() == 2);
            // The same load stores meta_data containing ideas_category, category_id 10 and a
            // non-empty token.
            assertTrue(AppUtils.getString(app, "meta_data", "").contains("ideas_category"));
            assertEquals("10", AppUtils.getString(app, "category_id", ""));
            assertTrue(AppUtils.getString(app, AppConstants.PREF_FCM_TOKEN, "").length() > 0);
            // the adapter sets an empty BitmapDrawable first: the loaded icon is the served one
            Bitmap served = BitmapFactory.decodeFile(StubServer.DATA.resolve("files/icons/app2.png").toString());
            waitFor(() -> icon(activity, 1) != null && icon(activity, 1).getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) icon(activity, 1).getDrawable()).getBitmap() != null);
            Bitmap shown = ((BitmapDrawable) icon(activity, 1).getDrawable()).getBitmap();
            // Only the centre pixel is compared, since the shown bitmap may have been scaled from
            // the served one.
            assertEquals(served.getPixel(served.getWidth() / 2, served.getHeight() / 2), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        }
    }

    @Test
    public void theCacheServesWithinTheIntervalAndIsRefreshedPastIt() throws Exception {
        try (StubServer server = new StubServer()) {
            SplashActivity first = start(server);
            waitFor(() -> strip(first).getAdapter().getItemCount() == 2);
            // The fetch time stored by the first start.
            String fetched = AppUtils.getString(app, "last_responce_update_date", "");

            SplashActivity cached = start(server);
            // Asserted without waiting: within the interval the cached list is already shown after
            // setup and the stored time is unchanged.
            assertEquals(2, strip(cached).getAdapter().getItemCount());
            assertEquals(fetched, AppUtils.getString(app, "last_responce_update_date", ""));

            // Moves the stored time back by 3600001 ms, which the test expects to be past the
            // refresh interval.
            AppUtils.putString(app, "last_responce_update_date", "" + (System.currentTimeMillis() - 3600001));
            start(server);
            // The new time must differ from the old one and fall within the last minute, which
            // shows a fresh fetch.
            waitFor(() -> !AppUtils.getString(app, "last_responce_update_date", "").equals(fetched)
                    && Long.parseLong(AppUtils.getString(app, "last_responce_update_date", "0")) > System.currentTimeMillis() - 60000);
        }
    }

    @Test
    public void offlineShowsTheAlertWithoutACacheAndTheCachedAppsWithOne() throws Exception {
        try (StubServer server = new StubServer()) {
            // With the network reported offline and no cached response, the start shows
            // no_internet_msg.
            offline(app);
            start(server);
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            assertEquals(app.getString(R.string.no_internet_msg), dialogText(ShadowDialog.getLatestDialog(), android.R.id.message).toString());

            // Seeding the cache with the served app.json lets the next offline start fill the list
            // from it.
            AppUtils.putString(app, "last_responce_data", new String(Files.readAllBytes(StubServer.DATA.resolve("app.json"))));
            SplashActivity activity = start(server);
            waitFor(() -> strip(activity).getAdapter().getItemCount() == 2);
        }
    }

    @Test
    public void aMoreAppTapOpensTheAppOrItsStorePageOrAlertsOffline() throws Exception {
        // Registers a launcher activity for this package, so the first more-app counts as
        // installed and can be launched.
        ComponentName installed = new ComponentName("com.example.photoframes", "com.example.photoframes.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installed);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installed, launcher);
        try (StubServer server = new StubServer()) {
            SplashActivity activity = start(server);
            waitFor(() -> icon(activity, 1) != null);
            // The installed app is launched directly, while the other opens its store page by
            // package id.
            icon(activity, 0).performClick();
            assertEquals("com.example.photoframes", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
            icon(activity, 1).performClick();
            assertEquals("market://details?id=com.example.nameart", shadowOf(activity).getNextStartedActivity().getDataString());

            // Offline, a tap on the app that is not installed starts nothing and shows the alert.
            offline(app);
            icon(activity, 1).performClick();
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
            assertEquals(app.getString(R.string.no_internet_msg), dialogText(ShadowDialog.getLatestDialog(), android.R.id.message).toString());
            // a tap on a row of the list just replaced, before the next layout, opens nothing
            ImageView stale = icon(activity, 1);
            activity.loadMoreApps();
            stale.performClick();
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialogWhoseButtonOpensTheStore() throws Exception {
        Path data = StubServer.copyOfData();
        Path appJson = data.resolve("app.json");
        // Edits app.json under the path from copyOfData so that is_update is 1 and
        // current_app_version is 5.
        Files.writeString(appJson, Files.readString(appJson).replace("\"is_update\":0", "\"is_update\":1")
                .replace("\"current_app_version\":1", "\"current_app_version\":5"));
        try (StubServer server = new StubServer(data)) {
            SplashActivity activity = start(server);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.update_message), dialogText(dialog, android.R.id.message).toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // The dialog's positive button starts an activity showing the app's own store page.
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertNotNull(store);
            assertEquals("https://play.google.com/store/apps/details?id=com.welralio.tattoodesigns", store.getDataString());
        }
    }

    @Test
    public void aFailedAnswerOrRequestLeavesTheCache() throws Exception {
        // A cached response with empty metadata, used to detect whether anything overwrites it.
        String old = "{\"statuscode\":1,\"meta_data\":\"{}\"}";
        Path data = StubServer.copyOfData();
        Path appJson = data.resolve("app.json");
        // A statuscode of 0 makes the served answer count as a failure.
        Files.writeString(appJson, Files.readString(appJson).replace("\"statuscode\":1", "\"statuscode\":0"));
        try (StubServer server = new StubServer(data)) {
            AppUtils.putString(app, "last_responce_data", old);
            start(server);
            // The token appears once the start has run, which marks that the load happened.
            waitFor(() -> !AppUtils.getString(app, AppConstants.PREF_FCM_TOKEN, "").isEmpty());
            // Another 1.5 s pass so that any late write would land before the cache is checked.
            long end = System.currentTimeMillis() + 1500;
            waitFor(() -> System.currentTimeMillis() > end);
            assertEquals(old, cache());
            // The failed answer wrote no meta_data.
            assertEquals("", AppUtils.getString(app, "meta_data", ""));
        }
        // A closed server gives a base URL where every request fails.
        StubServer closed = new StubServer();
        closed.close();
        AppUtils.putString(app, "last_responce_data", old);
        AppUtils.putString(app, "meta_data", "");
        start(closed);
        // Even with the request failing, the start fills meta_data, and the cached response stays
        // as it was.
        waitFor(() -> !AppUtils.getString(app, "meta_data", "").isEmpty());
        assertEquals(old, cache());
        // The stored base URL is kept after the failure.
        assertNotEquals("", AppUtils.getString(app, "api_base_url", ""));
    }
}
