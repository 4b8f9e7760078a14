/*
 * Robolectric tests of StatusActivity and its category, list and details fragments, run against a
 * StubServer that is started once per class and a meta_data category list read from that server's
 * data directory. Before each test, the stored base URL and meta_data point the app at the server.
 * useCategories then rewrites only the shayari_category array, which decides which screen a start
 * shows. Helpers start the activity and run queued work, find the fragment in R.id.container, and
 * lay its RecyclerView out at 1080×1920 so rows exist, then read row texts or click inside a row.
 * waitFor polls for results that arrive from the network or the database.
 */
package com.welralio.tattoodesigns;

import static com.welralio.tattoodesigns.TestSupport.idle;
import static com.welralio.tattoodesigns.TestSupport.offline;
import static com.welralio.tattoodesigns.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.StatusData;
import com.welralio.tattoodesigns.ai.StatusDatabase;
import com.welralio.tattoodesigns.status.StatusDetailsFragment;
import com.welralio.tattoodesigns.status.StatusListFragment;
import com.welralio.tattoodesigns.status.StatusMainCategoryFragment;
import com.welralio.tattoodesigns.status.StatusSubCategoryFragment;
import com.welralio.tattoodesigns.utils.AppConstants;
import com.welralio.tattoodesigns.utils.AppUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The status screens against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    /**
     * Shared by all tests; created in startServer and closed in stopServer.
     */
    private static StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void pointAtServer() throws Exception {
        // Every test starts from the server's URL and the unchanged meta.json, so edits made by
        // useCategories, or a URL pointed elsewhere by an earlier test, do not carry over.
        AppUtils.putString(app, "api_base_url", server.baseUrl());
        AppUtils.putString(app, "meta_data", Files.readString(StubServer.DATA.resolve("meta.json")));
        TestSupport.setUp();
    }

    @Test
    public void textButtonOpensStatusesRoutedByTheirCategories() {
        // A single category whose parent_id is not 0 opens the sub-category screen; a single
        // category with parent_id 0 goes straight to its status list, which loads two titles.
        useCategories("[{\"id\":\"1\",\"parent_id\":\"1\",\"name\":\"Love\"}]");
        assertTrue(shown(start(new Intent())) instanceof StatusSubCategoryFragment);
        useCategories("[{\"id\":\"2\",\"parent_id\":\"0\",\"name\":\"Life\"}]");
        StatusActivity leaf = start(new Intent());
        assertTrue(shown(leaf) instanceof StatusListFragment);
        waitFor(() -> texts(leaf, R.id.tv_title).size() == 2);

        useCategories("[{\"id\":\"1\",\"parent_id\":\"1\",\"name\":\"Love\"},{\"id\":\"2\",\"parent_id\":\"0\",\"name\":\"Life\"}]");
        // With both categories present, the home screen's text button starts StatusActivity for a
        // result. Replaying that intent shows the main list with Favourites after the two category
        // names.
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        home.findViewById(R.id.open_text).performClick();
        idle();
        StatusActivity status = start(shadowOf(home).getNextStartedActivityForResult().intent);
        assertTrue(shown(status) instanceof StatusMainCategoryFragment);
        assertEquals(List.of("Love", "Life", "Favourites"), texts(status, R.id.tv_status_category_name));
    }

    @Test
    public void subCategoriesAndStatusesComeFromTheServerThenFromTheDatabase() {
        // Round 0 reaches the server and fills StatusDatabase. Round 1 runs with an unreachable
        // URL, yet must show the same sub-categories and three statuses.
        for (int round = 0; round < 2; round++) {
            StatusActivity status = start(new Intent());
            // Row 0 is Love; its sub-categories arrive, then row 0 of those, Sad love, opens its
            // statuses.
            click(status, 0, R.id.fl_status_category_container);
            waitFor(() -> texts(status, R.id.tv_status_category_name).equals(List.of("Sad love", "Romantic")));
            click(status, 0, R.id.fl_status_category_container);
            waitFor(() -> texts(status, R.id.tv_title).size() == 3);
            assertTrue(texts(status, R.id.tv_title).contains("Gone, but still drawn on me."));
            // the server is gone: the second round can only come from StatusDatabase
            AppUtils.putString(app, "api_base_url", "http://localhost:1");
        }
    }

    @Test
    public void aRecreatedActivityKeepsItsScreenAndBackStack() {
        // Built through a controller so recreate() can destroy and rebuild the same activity, as
        // on a configuration change.
        ActivityController<StatusActivity> controller = Robolectric.buildActivity(StatusActivity.class, new Intent(app, StatusActivity.class)).setup();
        idle();
        // Row 1 is Life, a leaf category, so clicking it opens the status list directly.
        click(controller.get(), 1, R.id.fl_status_category_container);
        waitFor(() -> texts(controller.get(), R.id.tv_title).size() == 2);
        StatusActivity status = controller.recreate().get();
        idle();
        assertTrue(shown(status) instanceof StatusListFragment);
        // Both the shown fragment and the back stack count survive recreation, and the list
        // reloads its two titles.
        assertEquals(2, status.getSupportFragmentManager().getBackStackEntryCount());
        waitFor(() -> texts(status, R.id.tv_title).size() == 2);
    }

    @Test
    public void theDatabaseKeepsAStoryUnderEachCategoryWithItsFavouriteState() {
        // Statuses are kept per category: saving the same story under 2 and then 3 still leaves
        // exactly one row under 3. saveFavourite then flags it, which shows up when reading it
        // back from category 3.
        StatusDatabase database = new StatusDatabase(app);
        StatusData story = new StatusData();
        story.story_id = "42";
        story.title = "Ink";
        database.saveStatus(story, "2", "0");
        database.saveStatus(story, "3", "0");
        assertEquals(1, database.getStatuses("3", "0").size());
        assertFalse(database.getStatuses("2", "0").get(0).is_favourite);
        database.saveFavourite(story);
        assertTrue(database.getStatuses("3", "0").get(0).is_favourite);
    }

    @Test
    public void detailsPageFavouriteCopyShareAndWhatsApp() {
        StatusActivity status = openLifeStatus(new Intent());
        TextView text = status.findViewById(R.id.status_text);
        assertEquals("Life is short, ink is forever.", text.getText().toString());
        // Next twice lands on the second status and previous once returns to the first; the
        // details page moves within the Life list.
        status.findViewById(R.id.nextBT).performClick();
        status.findViewById(R.id.nextBT).performClick();
        assertEquals("Every scar tells a story.", text.getText().toString());
        status.findViewById(R.id.previousBT).performClick();
        assertEquals("Life is short, ink is forever.", text.getText().toString());

        ImageView favourite = status.findViewById(R.id.favoriteIV);
        favourite.performClick();
        // Clicking favourite swaps the icon for the filled ic_favorite drawable.
        assertEquals(R.drawable.ic_favorite, shadowOf(favourite.getDrawable()).getCreatedFromResId());

        status.findViewById(R.id.copyIV).performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(text.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Share starts a chooser whose wrapped intent carries the text followed by the SHARE_FROM
        // suffix.
        status.findViewById(R.id.shareIV).performClick();
        Intent chooser = shadowOf(status).getNextStartedActivityForResult().intent;
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text.getText() + "\n From : " + AppConstants.SHARE_FROM, share.getStringExtra(Intent.EXTRA_TEXT));

        // No WhatsApp is installed under Robolectric, so the button shows the not-installed alert
        // instead of starting an activity.
        status.findViewById(R.id.whatsappIV).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_whatsapp_not_installed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        // Two backs leave the details page and then the list, returning to the main categories,
        // where row 2, Favourites, now lists the status favourited above.
        status.onBackPressed();
        status.onBackPressed();
        idle();
        click(status, 2, R.id.fl_status_category_container);
        waitFor(() -> texts(status, R.id.tv_title).equals(List.of("Life is short, ink is forever.")));
    }

    @Test
    public void editorStatusButtonPutsThePickedTextOnTheEditor() throws Exception {
        // MainActivity needs a picture on disk, so a blank 40×40 PNG is written and passed as both
        // image_path and crop_path.
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity editor = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("image_path", photo.getPath()).putExtra("crop_path", photo.getPath())).setup().get();
        // The status-text button starts StatusActivity for a result; the captured intent is
        // replayed into a real StatusActivity.
        editor.findViewById(R.id.tv_status_text).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        StatusActivity status = start(pick);
        click(status, 1, R.id.fl_status_category_container);
        waitFor(() -> texts(status, R.id.tv_title).size() == 2);
        // The check icon on row 0 picks that status: the activity finishes with RESULT_OK and
        // returns the text in status_path.
        click(status, 0, R.id.iv_check_icon);
        assertTrue(status.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(status).getResultCode());
        Intent picked = shadowOf(status).getResultIntent();
        assertEquals("Life is short, ink is forever.", picked.getStringExtra("status_path"));

        // With the result delivered, the editor starts TextActivity with the text. Its done button
        // returns a result that the editor turns into exactly one layer in layout_layers.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, picked);
        idle();
        Intent edit = shadowOf(editor).getNextStartedActivityForResult().intent;
        TextActivity textScreen = Robolectric.buildActivity(TextActivity.class, edit).setup().get();
        assertEquals("Life is short, ink is forever.", ((TextView) textScreen.findViewById(R.id.preview_text)).getText().toString());
        textScreen.findViewById(R.id.done_text_button).performClick();
        // The result intent is set asynchronously, so it is polled for instead of read at once.
        waitFor(() -> shadowOf(textScreen).getResultIntent() != null);
        shadowOf(editor).receiveResult(edit, Activity.RESULT_OK, shadowOf(textScreen).getResultIntent());
        waitFor(() -> ((ViewGroup) editor.findViewById(R.id.layout_layers)).getChildCount() == 1);
    }

    @Test
    public void inSelectModeOnlyTheDetailsOfferUseText() {
        StatusActivity status = start(new Intent().putExtra("is_select", true));
        click(status, 1, R.id.fl_status_category_container);
        waitFor(() -> texts(status, R.id.tv_title).size() == 2);
        // optionsMenu is read straight from the activity: the edit item stays hidden on the list
        // and appears only once the details page is open.
        assertFalse(status.optionsMenu.findItem(R.id.menu_edit).isVisible());
        // Row 1 opens the second status, and the edit item returns its text in status_path.
        click(status, 1, R.id.fy_container);
        assertTrue(status.optionsMenu.findItem(R.id.menu_edit).isVisible());
        shadowOf(status).clickMenuItem(R.id.menu_edit);
        assertEquals("Every scar tells a story.", shadowOf(status).getResultIntent().getStringExtra("status_path"));
    }

    @Test
    public void notificationOpensItsDetailsAndBackGoesHome() {
        // notify_open together with JSON status_data opens the details page directly. The title is
        // shown without its HTML tags, and the next button is hidden because there is only one
        // status.
        StatusActivity status = start(new Intent().putExtra("notify_open", "1")
                .putExtra("status_data", "{\"story_id\":\"9\",\"title\":\"<b>Ink</b> and soul\"}"));
        assertTrue(shown(status) instanceof StatusDetailsFragment);
        assertEquals("Ink and soul", ((TextView) status.findViewById(R.id.status_text)).getText().toString());
        assertEquals(View.GONE, status.findViewById(R.id.nextBT).getVisibility());
        // Back from a screen opened by a notification starts SplashActivity and finishes, instead
        // of popping a back stack.
        status.onBackPressed();
        Intent home = shadowOf(status).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(status.isFinishing());
    }

    @Test
    public void offlineWithNothingStoredShowsTheAlert() {
        // With the app offline and nothing stored yet for Life, opening it shows the no-internet
        // alert instead of a list.
        offline(app);
        StatusActivity status = start(new Intent());
        click(status, 1, R.id.fl_status_category_container);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(app.getString(R.string.no_internet_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** Opens the first status of the leaf category "Life" through the main list. */
    private StatusActivity openLifeStatus(Intent intent) {
        StatusActivity status = start(intent);
        click(status, 1, R.id.fl_status_category_container);
        waitFor(() -> texts(status, R.id.tv_title).size() == 2);
        click(status, 0, R.id.fy_container);
        return status;
    }

    /**
     * Replaces the first shayari_category array in the stored meta data using a regex. The pattern
     * stops at the first ']', so it only works while that array contains no nested brackets.
     */
    private void useCategories(String categories) {
        String meta = AppUtils.getString(app, "meta_data", "");
        AppUtils.putString(app, "meta_data", meta.replaceFirst("\"shayari_category\":\\[[^]]*]", "\"shayari_category\":" + categories));
    }

    private StatusActivity start(Intent intent) {
        // setClass keeps the caller's extras while forcing the component, so any intent, including
        // one captured from another activity, starts StatusActivity.
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class, intent.setClass(app, StatusActivity.class)).setup().get();
        idle();
        return status;
    }

    private static Fragment shown(StatusActivity status) {
        return status.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The fragment's root may itself be the list, or may hold it as recyclerview or
     * recycler_category_style. Laying it out at 1080×1920 makes the RecyclerView bind its visible
     * rows, so getChildAt returns them.
     */
    private static RecyclerView list(StatusActivity status) {
        View root = shown(status).getView();
        RecyclerView list = root instanceof RecyclerView ? (RecyclerView) root : root.findViewById(R.id.recyclerview);
        if (list == null) {
            list = root.findViewById(R.id.recycler_category_style);
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Returns an empty list while no fragment or view exists yet, so waitFor can poll it before
     * loading finishes. Rows without textId are skipped, so only rows of the expected kind are
     * counted.
     */
    private static List<String> texts(StatusActivity status, int textId) {
        List<String> texts = new ArrayList<>();
        if (shown(status) == null || shown(status).getView() == null) {
            return texts;
        }
        RecyclerView list = list(status);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Clicks the row itself when its id matches, otherwise the view with that id inside it. row is
     * the index among laid-out children, and idle() runs the resulting work before returning.
     */
    private static void click(StatusActivity status, int row, int viewId) {
        View item = list(status).getChildAt(row);
        (item.getId() == viewId ? item : item.findViewById(viewId)).performClick();
        idle();
    }
}
