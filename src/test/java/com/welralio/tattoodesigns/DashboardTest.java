/*
 * Robolectric tests of DashboardActivity's three levels: main categories from the meta_data
 * preference, then sub-categories and pages of images fetched from StubServer, then a details
 * screen for one image. Each screen is a fragment found by its tag. view() waits until that
 * fragment is resumed before reading a view, and row() and shownId() wait for loaded rows and
 * images. The tests cover paging and its ends, the CategoryDatabase rows used once the server is
 * gone, a failed request tried again, leaving a screen while its load task is held back, and the
 * details actions.
 */
package com.welralio.tattoodesigns;

import static com.welralio.tattoodesigns.TestSupport.offline;
import static com.welralio.tattoodesigns.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.objects.DashboardCategoryData;
import com.android.objects.ImageData;
import com.welralio.tattoodesigns.TestSupport.WallpaperShadow;
import com.welralio.tattoodesigns.ai.CategoryDatabase;
import com.welralio.tattoodesigns.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * parent_id true marks Arm as having sub-categories, while Flowers opens its images directly,
     * as the offline test shows.
     */
    private static final String TWO_CATEGORIES = "{\"ideas_category\":[{\"category_id\":\"10\",\"category_name\":\"Arm\",\"parent_id\":true},"
            + "{\"category_id\":\"20\",\"category_name\":\"Flowers\",\"parent_id\":false}]}";
    /**
     * With this single leaf the dashboard shows category 11's images with no click, as the tests
     * that use it show.
     */
    private static final String ONE_LEAF = "{\"ideas_category\":[{\"category_id\":\"11\",\"category_name\":\"Small\",\"parent_id\":false}]}";

    /**
     * The application context, shared with the preferences and the database checks.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    /** As the home screen opens it, with meta_data in prefs. */
    private DashboardActivity start(String baseUrl, String metaData) {
        // Both preferences are set before the activity is built, so the first screen reads them.
        AppUtils.putString(context, "api_base_url", baseUrl);
        AppUtils.putString(context, "meta_data", metaData);
        Intent intent = new Intent(context, DashboardActivity.class).putExtra("is_select", false);
        return Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
    }

    /** A view of the screen on top, once it is shown. */
    private static <T extends View> T view(DashboardActivity activity, String tag, int id) throws InterruptedException {
        waitFor(() -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            // A resumed fragment that has a view is the screen on top, ready for its views to be
            // queried.
            return fragment != null && fragment.isResumed() && fragment.getView() != null;
        });
        // requireView is used only after the wait above has seen a view.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).requireView().findViewById(id);
    }

    /** The category row named name, once the list shows it. */
    private static View row(DashboardActivity activity, String tag, String name) throws InterruptedException {
        ViewGroup list = view(activity, tag, R.id.listviewItems);
        // A one-element array lets the lambda pass its find back out.
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // Rows are matched by the category_name of the DashboardCategoryData in their tag;
                // a later match replaces an earlier one.
                if (name.equals(((DashboardCategoryData) list.getChildAt(i).getTag()).category_name)) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String shownId(DashboardActivity activity) throws InterruptedException {
        // The first image of a page sits in photo_grid_4, because pages start at 11-1, 11-5 and
        // 11-9, four images apart.
        ImageView first = view(activity, "DashboardListFragment", R.id.photo_grid_4);
        // The tag is set once the image has loaded.
        waitFor(() -> first.getTag() != null);
        return ((ImageData) first.getTag()).id;
    }

    private static CharSequence latestMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText();
    }

    /** Whether the dialog on top shows message. */
    private static boolean showing(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        // Each step is checked for null, so waitFor can poll before any dialog or message view
        // exists.
        return text != null && dialog.isShowing() && message.contentEquals(text.getText());
    }

    private static Bitmap bitmap(ImageView image) {
        // Null when no bitmap drawable is set, which the waits treat as not loaded yet.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    /** Goes back from the screen tag while the load task that tap starts there waits to run, then lets it run. */
    private static void backBeforeItsTaskRuns(DashboardActivity activity, String tag, View tap) {
        List<Runnable> held = new ArrayList<>();
        // Tasks handed to AsyncTask are collected instead of run, so the load that the tap starts
        // is held back.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        tap.performClick();
        // Waits until the tap has queued its task.
        waitFor(() -> !held.isEmpty());
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        activity.onBackPressed();
        // The fragment has left the activity once getActivity returns null.
        waitFor(() -> fragment.getActivity() == null);
        // The normal executor comes back before the held tasks run, so any task they start runs as
        // usual.
        ShadowPausedAsyncTask.reset();
        // The held tasks now finish against a detached fragment; the test passes only if nothing
        // throws.
        held.forEach(Runnable::run);
        TestSupport.idle();
    }

    @Test
    public void categoriesOpenSubCategoriesAndPagesOfImages() throws Exception {
        DashboardActivity activity;
        try (StubServer server = new StubServer()) {
            activity = start(server.baseUrl(), TWO_CATEGORIES);
            // Flowers is listed too, although only Arm is opened.
            assertNotNull(row(activity, "DashboardMainCategoryFragment", "Flowers"));
            row(activity, "DashboardMainCategoryFragment", "Arm").performClick();
            // Small is category 11, a child of 10, and its first page starts at image 11-1.
            row(activity, "DashboardSubCategoryFragment", "Small").performClick();
            assertEquals("11-1", shownId(activity));
            TextView page = view(activity, "DashboardListFragment", R.id.page_number);
            assertEquals("1", page.getText().toString());
            // Each next moves four images on: page 2 starts at 11-5 and page 3 at 11-9, and
            // previous returns to 11-5.
            view(activity, "DashboardListFragment", R.id.page_next).performClick();
            waitFor(() -> "2".equals(page.getText().toString()));
            assertEquals("11-5", shownId(activity));
            view(activity, "DashboardListFragment", R.id.page_next).performClick();
            waitFor(() -> "3".equals(page.getText().toString()));
            assertEquals("11-9", shownId(activity));
            view(activity, "DashboardListFragment", R.id.page_prev).performClick();
            waitFor(() -> "2".equals(page.getText().toString()));
            assertEquals("11-5", shownId(activity));
        }
        // The browse stored category 10's two sub-categories and all ten images of category 11,
        // three pages' worth, in the database.
        CategoryDatabase database = new CategoryDatabase(context);
        assertEquals(2, database.getSubCategories("10").size());
        assertEquals(10, database.getImages("11", "10").size());

        // The server is gone: the sub-categories and the images now come from the database.
        activity.onBackPressed();
        // Sleeve, which was never opened, is still listed from the stored rows.
        row(activity, "DashboardSubCategoryFragment", "Sleeve");
        row(activity, "DashboardSubCategoryFragment", "Small").performClick();
        assertEquals("11-1", shownId(activity));
    }

    @Test
    public void nextOnAWholeLastPageStaysThere() throws Exception {
        Path data = StubServer.copyOfData();
        // Removing two of category 11's files leaves eight images, exactly two full pages.
        Files.delete(data.resolve("files/ideas/11/tribal.png"));
        Files.delete(data.resolve("files/ideas/11/wave.png"));
        try (StubServer server = new StubServer(data)) {
            DashboardActivity activity = start(server.baseUrl(), ONE_LEAF);
            shownId(activity);
            TextView page = view(activity, "DashboardListFragment", R.id.page_number);
            view(activity, "DashboardListFragment", R.id.page_next).performClick();
            waitFor(() -> "2".equals(page.getText().toString()));
            // Next on that full last page keeps page 2 and its first image, 11-5.
            view(activity, "DashboardListFragment", R.id.page_next).performClick();
            TestSupport.idle();
            assertEquals("2", page.getText().toString());
            assertEquals("11-5", shownId(activity));
        }
    }

    @Test
    public void aFailedRequestIsUndoneOnceAndItsOldAnswerNotReadAgain() throws Exception {
        Path data = StubServer.copyOfData();
        // Three copies raise category 11 to thirteen images, one more than three full pages.
        for (String name : new String[]{"zz1.png", "zz2.png", "zz3.png"}) {
            Files.copy(data.resolve("files/ideas/11/anchor.png"), data.resolve("files/ideas/11/" + name));
        }
        try (StubServer server = new StubServer(data)) {
            DashboardActivity activity = start(server.baseUrl(), ONE_LEAF);
            shownId(activity);
            // The list's next page fails once (nothing answers on port 9); the next try shows page 2.
            AppUtils.putString(context, "api_base_url", "http://localhost:9");
            view(activity, "DashboardListFragment", R.id.page_next).performClick();
            waitFor(() -> showing("No more images"));
            AppUtils.putString(context, "api_base_url", server.baseUrl());
            // The same button, with the server back, lands on page 2, so the failed attempt did
            // not move the page.
            view(activity, "DashboardListFragment", R.id.page_next).performClick();
            waitFor(() -> "2".equals(((TextView) activity.findViewById(R.id.page_number)).getText().toString()));
            assertEquals("11-5", shownId(activity));

            // The details of the 8th of 13: next shows the 9th (asked for) to the 12th, each new.
            view(activity, "DashboardListFragment", R.id.photo_grid_1).performClick();
            String details = "DashboardDetailsFragment";
            ImageView image = view(activity, details, R.id.image);
            View download = view(activity, details, R.id.download_button);
            List<Bitmap> seen = new ArrayList<>();
            // Five images in all, the eighth plus four nexts up to the twelfth, and each must be a
            // new bitmap with download enabled.
            for (int next = 0; next <= 4; next++) {
                if (next > 0) {
                    view(activity, details, R.id.next_button).performClick();
                }
                waitFor(() -> download.isEnabled() && bitmap(image) != null && !seen.contains(bitmap(image)));
                seen.add(bitmap(image));
            }
            // Asking for the 13th fails once; the next try shows it.
            AppUtils.putString(context, "api_base_url", "http://localhost:9");
            view(activity, details, R.id.next_button).performClick();
            waitFor(() -> showing("Could not load more images"));
            AppUtils.putString(context, "api_base_url", server.baseUrl());
            view(activity, details, R.id.next_button).performClick();
            waitFor(() -> download.isEnabled() && bitmap(image) != null);
            // The thirteenth image differs from every bitmap seen before.
            assertFalse(seen.contains(bitmap(image)));
        }
    }

    @Test
    public void leavingAScreenWhileItLoadsDropsWhatComesAfter() throws Exception {
        try (StubServer server = new StubServer()) {
            DashboardActivity activity = start(server.baseUrl(), TWO_CATEGORIES);
            // Back from each screen while its load task waits: the sub-categories' stored rows, the
            // images' next page, and the details' 5th image (4 held).
            backBeforeItsTaskRuns(activity, "DashboardSubCategoryFragment", row(activity, "DashboardMainCategoryFragment", "Arm"));
            // After the dropped load, opening Arm and Small again shows the screens as usual.
            row(activity, "DashboardMainCategoryFragment", "Arm").performClick();
            row(activity, "DashboardSubCategoryFragment", "Small").performClick();
            shownId(activity);
            // The held task here is the image list's next page.
            backBeforeItsTaskRuns(activity, "DashboardListFragment", view(activity, "DashboardListFragment", R.id.page_next));
            row(activity, "DashboardSubCategoryFragment", "Small").performClick();
            shownId(activity);
            view(activity, "DashboardListFragment", R.id.photo_grid_1).performClick();
            View download = view(activity, "DashboardDetailsFragment", R.id.download_button);
            waitFor(download::isEnabled);
            // The held task here loads the fifth image in the details.
            backBeforeItsTaskRuns(activity, "DashboardDetailsFragment", view(activity, "DashboardDetailsFragment", R.id.next_button));
        }
    }

    @Test
    @Config(shadows = WallpaperShadow.class)
    public void detailsZoomNavigateDownloadShareWallpaperAndWhatsapp() throws Exception {
        try (StubServer server = new StubServer()) {
            // With the single leaf the list opens directly, and shownId waits for page 1.
            DashboardActivity activity = start(server.baseUrl(), ONE_LEAF);
            shownId(activity);
            view(activity, "DashboardListFragment", R.id.page_next).performClick();
            waitFor(() -> "2".equals(((TextView) activity.findViewById(R.id.page_number)).getText().toString()));
            // Page 2's photo_grid_1 opens image 11-8, the last of the eight images loaded so far.
            view(activity, "DashboardListFragment", R.id.photo_grid_1).performClick();
            String details = "DashboardDetailsFragment";
            ImageView image = view(activity, details, R.id.image);
            View download = view(activity, details, R.id.download_button);
            TextView action = view(activity, details, R.id.action_text);
            waitFor(() -> image.getDrawable() != null && download.isEnabled());
            // The image uses the MATRIX scale type, which is what the zoom check looks for.
            assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
            assertEquals("Download", action.getText().toString());

            // Downloading changes the action text to Downloaded and shows Image saved.
            download.performClick();
            waitFor(() -> "Downloaded".equals(action.getText().toString()));
            // The download lands in the album under the name getSavedImagePath builds from id 11-8
            // and name sun.
            File saved = new File(AppUtils.getAlbumFolder(context), "Tattoo on MyPic_11-8_sun.jpg");
            try (FileInputStream in = new FileInputStream(saved)) {
                // The first two bytes are the JPEG start marker, so the download was written as
                // JPEG.
                assertEquals(0xFF, in.read());
                assertEquals(0xD8, in.read());
            }
            assertEquals("Image saved", latestMessage().toString());

            // Share shows the not-installed message in this test environment.
            view(activity, details, R.id.share_button).performClick();
            waitFor(() -> "WhatsApp is not installed".equals(latestMessage().toString()));
            view(activity, details, R.id.wallpaper_button).performClick();
            // The wallpaper button handed a bitmap to the shadow.
            assertNotNull(WallpaperShadow.wallpaper);
            shadowOf(activity).clickMenuItem(R.id.menu_share);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

            // The list holds 8 of 10: the details ask the server for the last page, and show its last image.
            for (int next = 0; next < 2; next++) {
                Bitmap shown = bitmap(image);
                view(activity, details, R.id.next_button).performClick();
                // Each next must show a different bitmap with download enabled, and these images
                // are not downloaded yet.
                waitFor(() -> download.isEnabled() && bitmap(image) != null && bitmap(image) != shown);
                assertEquals("Download", action.getText().toString());
            }
            // Two steps back return to 11-8, which shows Downloaded once it has reloaded.
            view(activity, details, R.id.previous_button).performClick();
            view(activity, details, R.id.previous_button).performClick();
            waitFor(() -> "Downloaded".equals(action.getText().toString()) && download.isEnabled());
        }
    }

    @Test
    public void offlineWithNothingCachedShowsTheAlert() throws Exception {
        offline(context);
        // Offline, with the base URL on a port where nothing answers, opening Flowers still
        // reaches the list screen and then shows the connection alert.
        DashboardActivity activity = start("http://localhost:9", TWO_CATEGORIES);
        row(activity, "DashboardMainCategoryFragment", "Flowers").performClick();
        view(activity, "DashboardListFragment", R.id.page_number);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Please check your internet connection and try again.", latestMessage().toString());
    }
}
