/*
 * Exercises the launcher's home screen (SplashActivity) and NotificationActivity under
 * Robolectric. Each check goes through what a click leaves behind: the next started intent, the
 * latest dialog or the latest toast. start() builds the home screen and idles the main looper, so
 * work posted during startup is done before any assertion. Tests that cover offline behaviour call
 * offline after or before the screen is built, depending on whether the check happens on a click
 * or during setup. Preferences and the paths database are prepared before start() to drive the
 * startup data wipe and the reward button.
 */
package com.welralio.tattoodesigns;

import static com.welralio.tattoodesigns.TestSupport.idle;
import static com.welralio.tattoodesigns.TestSupport.offline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.welralio.tattoodesigns.ai.DatabaseHelper;
import com.welralio.tattoodesigns.utils.AppConstants;
import com.welralio.tattoodesigns.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The home screen: its buttons, rate, share, settings, privacy, back, the data wipe,
 * the reward button, and the notification screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private Application app;

    @Before
    public void setUp() {
        app = TestSupport.setUp();
    }

    /**
     * Reads the text of a view inside a dialog, such as its title or message.
     */
    static CharSequence dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText();
    }

    private SplashActivity start() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void launcherOpensHomeScreenWithItsButtons() {
        // the manifest's process-lifecycle provider, which Robolectric doesn't start by itself
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // The launcher intent is resolved from the manifest, which proves the home screen is the
        // launcher entry.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        SplashActivity activity = start();
        // Each button must be both visible and wired to a click listener.
        for (int id : new int[]{R.id.open_camera, R.id.open_gallery, R.id.open_album, R.id.open_dashboard,
                R.id.open_text, R.id.open_rating, R.id.open_shareapp, R.id.open_settings, R.id.open_privacy}) {
            View button = activity.findViewById(id);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertTrue(button.hasOnClickListeners());
        }
        Spanned privacy = (Spanned) ((TextView) activity.findViewById(R.id.open_privacy)).getText();
        // The privacy label carries exactly one underline span.
        assertEquals(1, privacy.getSpans(0, privacy.length(), UnderlineSpan.class).length);
        // the process lifecycle reaches MyApplication through its generated adapter
        assertEquals("app in foreground", ShadowLog.getLogsForTag("MyApplication").get(0).msg);
    }

    @Test
    public void albumDashboardAndStatusButtonsOpenTheirScreens() {
        // Meta data with an empty category list is stored before start, so the status button still
        // has meta data to read.
        AppUtils.putString(app, "meta_data", "{\"shayari_category\":[]}");
        SplashActivity activity = start();
        activity.findViewById(R.id.open_album).performClick();
        assertEquals(AlbumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.open_dashboard).performClick();
        Intent dashboard = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        // The default of true makes this assertion fail if the editor's is_select extra is
        // missing.
        assertFalse(dashboard.getBooleanExtra("is_select", true));
        activity.findViewById(R.id.open_text).performClick();
        assertEquals(StatusActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateOpensTheStorePageOnlineAndAlertsOffline() {
        SplashActivity activity = start();
        activity.findViewById(R.id.open_rating).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rate Tattoo Designs", dialogText(dialog, androidx.appcompat.R.id.alertTitle).toString());
        // Confirming the rate dialog opens the app's store page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.welralio.tattoodesigns", store.getDataString());

        // Switched offline after the screen started, so the check that matters is the one made on
        // the click. The button then shows an alert and starts nothing.
        offline(activity);
        activity.findViewById(R.id.open_rating).performClick();
        assertEquals(activity.getString(R.string.no_internet_msg),
                dialogText(ShadowDialog.getLatestDialog(), android.R.id.message).toString());
        // Null means no activity was queued by the offline click.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareSendsTheStoreLinkOnlineAndAlertsOffline() {
        SplashActivity activity = start();
        activity.findViewById(R.id.open_shareapp).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share starts a chooser, and the ACTION_SEND intent sits inside it as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.welralio.tattoodesigns"));

        offline(activity);
        activity.findViewById(R.id.open_shareapp).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Offline, share shows a dialog instead of starting the chooser.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsOpensTheSettingsScreenAndBackReturns() {
        SplashActivity activity = start();
        activity.findViewById(R.id.open_settings).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // The version label must contain the build's version name.
        assertTrue(((TextView) settings.findViewById(R.id.tv_version)).getText().toString().contains("1.0"));
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void privacyLabelOpensTheWebPageWhichAlertsOffline() {
        SplashActivity activity = start();
        activity.findViewById(R.id.open_privacy).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(activity.getString(R.string.privacy_policy_url), intent.getStringExtra("web_url"));

        // Going offline before the web screen is built means its own check during setup shows the
        // alert.
        offline(app);
        Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        assertEquals(app.getString(R.string.st_51), dialogText(ShadowDialog.getLatestDialog(), android.R.id.message).toString());
    }

    @Test
    public void backTwiceWithinThreeSecondsLeaves() {
        SplashActivity activity = start();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.click_again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // 3100 ms is longer than the three-second window, so the first press has expired. The next
        // press starts a new window, and only the third press, inside that window, closes the
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The screen sets RESULT_OK before finishing.
        assertEquals(SplashActivity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void cachedDataIsWipedOnAVersionsFirstStartAndPastTheDayCount() {
        AppUtils.putString(app, "last_responce_data", "{}");
        AppUtils.putString(app, AppConstants.PREF_FCM_TOKEN, "token");
        DatabaseHelper paths = new DatabaseHelper(app);
        paths.insertPath("201", "http://x/a.png");
        // On this version's first start, the cached answer and every stored path are wiped.
        start();
        assertEquals("", AppUtils.getString(app, "last_responce_data", ""));
        assertTrue(paths.getPaths("201").isEmpty());

        // later starts keep the data for clear_data_count days, then wipe it again
        paths.insertPath("201", "http://x/a.png");
        // With a count of 2, a last update two days ago keeps the data, and three days ago wipes
        // it again.
        AppUtils.getPreferences(app).edit().putInt("clear_data_count", 2).apply();
        // The date is stored in the dd-MM-yyyy format that the app compares against.
        AppUtils.putString(app, "last_user_update", AppUtils.formatDate(System.currentTimeMillis() - Duration.ofDays(2).toMillis(), "dd-MM-yyyy"));
        start();
        assertEquals(1, paths.getPaths("201").size());
        AppUtils.putString(app, "last_user_update", AppUtils.formatDate(System.currentTimeMillis() - Duration.ofDays(3).toMillis(), "dd-MM-yyyy"));
        start();
        assertTrue(paths.getPaths("201").isEmpty());
    }

    @Test
    public void rewardAnswersNoFillWithTheLoadAdMessage() {
        // Update checks are off, and the cached answer is dated one second ago, so startup uses it
        // as is. Its meta data is a JSON string nested inside JSON, with the rewarded-video flag
        // set to 1, which makes the reward button visible.
        AppUtils.putBoolean(app, AppConstants.PREF_CHECK_UPDATE + AppUtils.getAppVersion(app), false);
        AppUtils.putString(app, AppConstants.PREF_FCM_TOKEN, "token");
        AppUtils.putString(app, "last_responce_update_date", "" + (System.currentTimeMillis() - 1000));
        AppUtils.putString(app, "last_responce_data", "{\"statuscode\":1,\"ad_data\":4,\"google_reward_video_id\":\"unit\","
                + "\"meta_data\":\"{\\\"check_google_rewarded_video_ad\\\":1}\"}");
        SplashActivity activity = start();
        View reward = activity.findViewById(R.id.open_reward);
        assertEquals(View.VISIBLE, reward.getVisibility());
        reward.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Dialog message = ShadowDialog.getLatestDialog();
        // No ad has loaded, so the answer is the load_ad message in a dialog that stays open.
        assertEquals(activity.getString(R.string.load_ad), dialogText(message, android.R.id.message).toString());
        assertTrue(message.isShowing());
    }

    @Test
    public void notificationOpensItsLinkOrFinishes() {
        Intent intent = new Intent(app, NotificationActivity.class)
                .putExtra("app_url", "https://play.google.com/store/apps/details?id=com.example.app");
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // A store web link is rewritten to the market form before it is opened, and the screen
        // finishes.
        assertEquals("market://details?id=com.example.app", store.getDataString());
        assertTrue(activity.isFinishing());

        intent.putExtra("app_url", "https://example.com/news");
        activity = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        // Any other link is opened exactly as given.
        assertEquals("https://example.com/news", shadowOf(activity).getNextStartedActivity().getDataString());

        activity = Robolectric.buildActivity(NotificationActivity.class, new Intent(app, NotificationActivity.class)).setup().get();
        // Without a link the screen only finishes.
        assertTrue(activity.isFinishing());
        assertNotNull(activity);
    }
}
