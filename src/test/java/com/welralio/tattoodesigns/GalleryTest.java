/*
 * Tests the body-parts gallery and its directory download screen against one StubServer shared by
 * the class. setUp caches the app data so the gallery has its categories. Helpers store pictures
 * under files/Directory/<category id>, open the gallery without extras, tap rows, and build the
 * download screen from the intent the gallery issued. When the first category's folder is missing,
 * the gallery starts the download for a result. When pictures are present, they fill the grid.
 * loadAppData, openGallery, grid and tap are static so GalleryFlowTest can reuse them.
 */
package com.welralio.tattoodesigns;

import static com.welralio.tattoodesigns.TestSupport.idle;
import static com.welralio.tattoodesigns.TestSupport.offline;
import static com.welralio.tattoodesigns.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welralio.tattoodesigns.util.AppDataHelper;
import com.welralio.tattoodesigns.utils.AppUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The body-parts gallery and its directory download, against the API stand-in: the
 * gallery is started as the home screen starts it (no extras, request 314).
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private static StubServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new StubServer();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    /** The home screen's data load: the app data answer is cached and its meta data applied. */
    static void loadAppData(Context context, String baseUrl) throws IOException {
        // The base URL is stored before anything else, so later reads of it by the app reach the
        // stub.
        AppUtils.putString(context, "api_base_url", baseUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/api").openConnection();
        // setDoOutput turns the request into a POST, whose form body asks for the app data action.
        connection.setDoOutput(true);
        connection.getOutputStream().write("action=app_data".getBytes(StandardCharsets.UTF_8));
        // The raw answer is cached under the same preference key, spelling included, that
        // applyMetaData and the screens read.
        AppUtils.putString(context, "last_responce_data", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // Must run after the answer has been cached, because it takes the meta data from that
        // cached answer.
        AppDataHelper.applyMetaData(context);
    }

    static BackgroundsGalleryActivity openGallery(Context context) {
        BackgroundsGalleryActivity gallery = Robolectric.buildActivity(BackgroundsGalleryActivity.class,
                new Intent(context, BackgroundsGalleryActivity.class)).setup().get();
        // Runs the tasks the gallery posted to the main looper, so the strip and grid are filled
        // before the caller checks them.
        idle();
        return gallery;
    }

    static RecyclerView grid(Activity gallery) {
        return gallery.findViewById(R.id.backgrounds_recycler_view);
    }

    static void tap(RecyclerView list, int position) {
        // A view holder exists only for a laid-out position. A position that is off screen or out
        // of range gives null here and fails with a NullPointerException.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private File folder(String categoryId) {
        // The same folder layout the gallery checks for a category's pictures.
        return new File(app.getFilesDir(), "Directory/" + categoryId);
    }

    /** Pictures already downloaded for a category. */
    private void store(String categoryId, int count) throws IOException {
        folder(categoryId).mkdirs();
        for (int i = 0; i < count; i++) {
            // Files are named <id>_<i>.png, for example 301_0, 301_1 and 301_2 for a count of 3.
            // Because Files.copy refuses an existing target, each category is stored at most once
            // per test.
            Files.copy(new File("src/main/res/drawable/ic_add_photo.png").toPath(), new File(folder(categoryId), categoryId + "_" + i + ".png").toPath());
        }
    }

    private DirectoryDownloadActivity download(Intent intent) {
        // Checks that the intent targets the download screen before building it, so a wrong intent
        // fails here with a clear message.
        assertEquals(DirectoryDownloadActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DirectoryDownloadActivity.class, intent).setup().get();
    }

    @Before
    public void setUp() throws IOException {
        app = TestSupport.setUp();
        loadAppData(app, server.baseUrl());
    }

    @Test
    public void galleryOpensWithItsCategoryStrip() throws IOException {
        store("301", 3);
        BackgroundsGalleryActivity gallery = openGallery(app);
        assertFalse(gallery.isFinishing());
        assertEquals("Gallery", gallery.getSupportActionBar().getTitle().toString());
        RecyclerView strip = gallery.findViewById(R.id.category_recycler_view);
        assertTrue(strip.isShown());
        // The strip shows the two categories from the stub's meta data.
        assertEquals(2, strip.getAdapter().getItemCount());
        assertEquals("Arms", ((TextView) strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_category_name)).getText().toString());
        // Three stored pictures plus the picker tile give 4 items.
        assertEquals(4, grid(gallery).getAdapter().getItemCount());
    }

    @Test
    public void aCategoryWithNoPicturesDownloadsItsZipAndTheGridFills() throws Exception {
        // The download screen stays up for about this many milliseconds once the work is done. Ten
        // seconds leaves a gap that the later idleFor closes explicitly.
        AppUtils.putLong(app, "total_time_interval", 10000L);
        BackgroundsGalleryActivity gallery = openGallery(app);
        // An empty first category shows no items at all, not even the picker tile, and the gallery
        // asks for a download instead.
        assertEquals(0, grid(gallery).getAdapter().getItemCount());
        Intent intent = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(0, intent.getIntExtra("Directory_Category_Position", -1));
        DirectoryDownloadActivity download = download(intent);
        // The progress bar already stands at 20 right after setup, before any data has arrived.
        assertEquals(20, ((ProgressBar) download.findViewById(R.id.progress_bar)).getProgress());

        // The download and unzip run off the main thread, so the test polls until the category
        // folder appears.
        waitFor(() -> folder("301").exists());
        // unzipped, but the screen stays up for about total_time_interval
        assertEquals(3, folder("301").list().length);
        assertFalse(download.isFinishing());
        assertEquals(0, grid(gallery).getAdapter().getItemCount());
        // Advancing the main looper's clock by the stored interval lets the delayed finish run.
        // The gallery then reloads to 4 items: 3 pictures and the tile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(download.isFinishing());
        assertEquals(4, grid(gallery).getAdapter().getItemCount());
    }

    @Test
    public void cancelStopsTheDownloadAndBackIsBlocked() throws Exception {
        AppUtils.putLong(app, "total_time_interval", 10000L);
        DirectoryDownloadActivity download = download(shadowOf(openGallery(app)).getNextStartedActivityForResult().intent);
        // While the download runs, back is refused with a toast and the screen stays open.
        download.onBackPressed();
        assertEquals(app.getString(R.string.please_wait_promo_code_submit), ShadowToast.getTextOfLatestToast());
        assertFalse(download.isFinishing());
        download.findViewById(R.id.btn_common_cancel).performClick();
        assertTrue(download.isFinishing());
        // Gives the background download time to see the cancel before the looper runs, so a late
        // write or broadcast would still be caught below.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(new File(app.getFilesDir(), "Directory/301.zip").exists());
        // No broadcast was sent, so nothing told the gallery that a download had finished.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void aMissingZipOrNoConnectionDownloadsNothing() throws Exception {
        // One picture in the first category keeps the gallery from starting a download on open.
        // The download is then asked for the second category by tapping it in the strip.
        store("301", 1);
        BackgroundsGalleryActivity gallery = openGallery(app);
        tap(gallery.findViewById(R.id.category_recycler_view), 1);
        Intent intent = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(1, intent.getIntExtra("Directory_Category_Position", -1));
        DirectoryDownloadActivity download = download(intent);
        // The stub has no zip for the second category, so the screen shows the failure toast,
        // finishes and leaves no partial zip behind.
        waitFor(download::isFinishing);
        assertEquals(app.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(app.getFilesDir(), "Directory/302.zip").exists());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // With the network off, the same intent builds a screen that shows the no-internet dialog
        // instead of trying to download.
        offline(app);
        download = download(intent);
        assertEquals(app.getString(R.string.no_internet_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aTapReturnsThePictureAndOtherCategoriesHaveNoPickerTile() throws IOException {
        store("301", 2);
        store("302", 2);
        BackgroundsGalleryActivity gallery = openGallery(app);
        tap(gallery.findViewById(R.id.category_recycler_view), 1);
        // The second category shows just its two pictures, with no picker tile.
        assertEquals(2, grid(gallery).getAdapter().getItemCount());
        idle();
        tap(grid(gallery), 0);
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // A picked gallery picture comes back under body_parts_path, which points into the tapped
        // category's folder.
        String path = shadowOf(gallery).getResultIntent().getStringExtra("body_parts_path");
        assertEquals(folder("302").getAbsolutePath(), new File(path).getParent());
        assertTrue(new File(path).exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePickerTileOpensThePickerThenCropAndReturnsBothPaths() throws IOException {
        store("301", 1);
        BackgroundsGalleryActivity gallery = openGallery(app);
        // In the first category, position 0 is the picker tile rather than a picture.
        tap(grid(gallery), 0);
        ShadowActivity.IntentForResult picker = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The system picker is requested with code 333. The crop screen that follows is requested
        // with 218.
        assertEquals(333, picker.requestCode);

        // a picked file that is no picture gets the message instead of the crop screen
        File text = new File(app.getCacheDir(), "picked.txt");
        Files.writeString(text.toPath(), "no picture");
        // A file that does not decode as a picture produces the not-found dialog, and no crop
        // screen is started.
        shadowOf(gallery).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals(app.getString(R.string.msg_image_not_found),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(gallery).getNextStartedActivityForResult());

        File picked = new File(app.getCacheDir(), "picked.png");
        Files.copy(new File("src/main/res/drawable/ic_add_photo.png").toPath(), picked.toPath());
        shadowOf(gallery).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(218, crop.requestCode);
        // image_uri names a file on disk that is not empty.
        assertTrue(new File(crop.intent.getStringExtra("image_uri")).length() > 0);

        // The crop screen's two paths are passed back unchanged. body_parts_path is left out, so a
        // caller can tell a cropped pick from a gallery pick.
        shadowOf(gallery).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("crop_path", "/c.png").putExtra("image_path", "/i.png"));
        assertTrue(gallery.isFinishing());
        assertEquals("/c.png", shadowOf(gallery).getResultIntent().getStringExtra("crop_path"));
        assertEquals("/i.png", shadowOf(gallery).getResultIntent().getStringExtra("image_path"));
        assertNull(shadowOf(gallery).getResultIntent().getStringExtra("body_parts_path"));
    }

    /** A picture in a folder of the zip that has no entry of its own is extracted into that folder. */
    @Test
    public void unzipMakesTheFolderOfAnEntryThatHasNone() throws IOException {
        File zip = new File(app.getCacheDir(), "301.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Only the file entry is written, with no separate entry for its arms/ folder.
            out.putNextEntry(new ZipEntry("arms/arm.png"));
            out.write(new byte[]{1, 2, 3});
        }
        File target = new File(app.getCacheDir(), "301");
        // The activity is built but not set up; unzip is called directly and reports success with
        // true.
        assertTrue(Robolectric.buildActivity(DirectoryDownloadActivity.class).get().unzip(zip.getPath(), target.getPath()));
        // The three written bytes arrive intact inside the folder that unzip had to create.
        assertEquals(3, new File(target, "arms/arm.png").length());
    }

    @Test
    public void withoutGalleryCategoriesTheScreenCloses() {
        // Replaces the meta data with one that holds only a body_parts list containing one plain
        // string.
        AppUtils.putString(app, "meta_data", "{\"body_parts\":[\"x\"]}");
        assertTrue(openGallery(app).isFinishing());
    }
}
