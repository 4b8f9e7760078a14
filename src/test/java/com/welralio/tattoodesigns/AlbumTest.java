/*
 * Robolectric tests of the album screen, run over pictures saved through AppUtils.saveBitmap. They
 * cover paging by four, the empty text, and the details' next, previous, share, wallpaper and
 * delete actions. Each test first saves its pictures, then starts AlbumActivity and waits with
 * TestSupport.waitFor, because loading is asynchronous. A grid cell is identified by the path in
 * its view tag, and the picture in the details by the file name that the share menu sends.
 */
package com.welralio.tattoodesigns;

import static com.welralio.tattoodesigns.TestSupport.idle;
import static com.welralio.tattoodesigns.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welralio.tattoodesigns.TestSupport.WallpaperShadow;
import com.welralio.tattoodesigns.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    /** Saves count pictures into the album; the result is newest first, as the album lists them. */
    private static List<String> savePictures(int count) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // An 8x8 bitmap is enough, since only the file and its modification time matter.
            Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            String path = AppUtils.saveBitmap(RuntimeEnvironment.getApplication(), bitmap, "Tattoo on MyPic_" + i, 100, "png");
            // Times one million ms apart give a fixed order, because files saved within one clock
            // tick could sort either way; the last one saved is the newest, so it goes to index 0.
            new File(path).setLastModified(1_000_000L * (i + 1));
            paths.add(0, path);
        }
        return paths;
    }

    /** Starts the album as the home screen does, once the storage permission is granted. */
    private static AlbumActivity startAlbum() {
        // setup() takes the activity through create, start and resume, so the album starts loading
        // at once.
        return Robolectric.buildActivity(AlbumActivity.class, new Intent()).setup().get();
    }

    private static void click(AlbumActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets the caller assert on what the click set off.
        idle();
    }

    /** Shares the picture on screen from the menu and returns the name of the file it sends. */
    private static String sharedFileName(AlbumActivity activity) {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_share));
        // Null means the menu started nothing yet, which waitForShared treats as not ready and
        // polls again.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        if (chooser == null) {
            return null;
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture is sent as a content uri under the app's provider authority, not as a file
        // path; its last path segment is the file name.
        assertEquals("content", uri.getScheme());
        assertEquals("com.welralio.tattoodesigns.provider", uri.getAuthority());
        return uri.getLastPathSegment();
    }

    private static String label(AlbumActivity activity, int buttonId) {
        // Each button is a group whose first child holds its text label.
        return ((TextView) ((ViewGroup) activity.findViewById(buttonId)).getChildAt(0)).getText().toString();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void waitForShared(AlbumActivity activity, String path) throws InterruptedException {
        // Polls until the details show the picture at path, because it loads asynchronously.
        waitFor(() -> new File(path).getName().equals(sharedFileName(activity)));
    }

    /** Opens the details of the second picture of the first page. */
    private static AlbumActivity openSecondPicture(List<String> paths) throws InterruptedException {
        AlbumActivity activity = startAlbum();
        // The second cell only gets a tag once the album has loaded, so the click lands on a
        // loaded picture.
        waitFor(() -> activity.findViewById(R.id.album_image_2).getTag() != null);
        click(activity, R.id.album_image_2);
        waitForShared(activity, paths.get(1));
        return activity;
    }

    @Test
    public void listsTheSavedPicturesInPagesOfFour() throws InterruptedException {
        // Five pictures make one full page of four and a second page with one.
        List<String> paths = savePictures(5);
        AlbumActivity activity = startAlbum();
        TextView page = activity.findViewById(R.id.page_number);
        waitFor(() -> "1".contentEquals(page.getText()));
        // Tags hold the paths newest first, so page 1 shows indices 0 to 3.
        assertEquals(paths.get(0), activity.findViewById(R.id.album_image_1).getTag());
        assertEquals(paths.get(3), activity.findViewById(R.id.album_image_4).getTag());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_image_list_text).getVisibility());

        click(activity, R.id.next_button);
        assertEquals("2", page.getText().toString());
        assertEquals(paths.get(4), activity.findViewById(R.id.album_image_1).getTag());
        // Empty cells on a short page carry a null tag.
        assertNull(activity.findViewById(R.id.album_image_2).getTag());

        // Next on the last page leaves the page number at 2.
        click(activity, R.id.next_button);
        assertEquals("2", page.getText().toString());
        click(activity, R.id.prev_button);
        assertEquals("1", page.getText().toString());
        assertEquals(paths.get(1), activity.findViewById(R.id.album_image_2).getTag());
    }

    @Test
    public void anEmptyAlbumShowsTheEmptyText() throws InterruptedException {
        AlbumActivity activity = startAlbum();
        TextView empty = activity.findViewById(R.id.empty_image_list_text);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.no_image_library), empty.getText().toString());
        // A click on an empty cell opens no details fragment.
        click(activity, R.id.album_image_1);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("AlbumImgDetailsFragment"));
    }

    @Test
    public void theDetailsPageThroughSharesAndSendToWhatsApp() throws InterruptedException {
        List<String> paths = savePictures(3);
        AlbumActivity activity = openSecondPicture(paths);
        assertEquals(activity.getString(R.string.whatsapp), label(activity, R.id.btShare));
        assertEquals(activity.getString(R.string.delete), label(activity, R.id.btDelete));

        // The details start at index 1 of three: next reaches the last picture, a second next
        // stays there, and two steps back reach the first.
        click(activity, R.id.btNext);
        assertEquals(new File(paths.get(2)).getName(), sharedFileName(activity));
        click(activity, R.id.btNext);
        assertEquals(new File(paths.get(2)).getName(), sharedFileName(activity));
        click(activity, R.id.btPrevious);
        click(activity, R.id.btPrevious);
        assertEquals(new File(paths.get(0)).getName(), sharedFileName(activity));

        // In this test environment the share button shows the connect_wts message and starts no
        // activity.
        click(activity, R.id.btShare);
        assertEquals(activity.getString(R.string.connect_wts), dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(shadows = WallpaperShadow.class)
    public void theDetailsSetTheWallpaperAndDeleteThePicture() throws InterruptedException {
        List<String> paths = savePictures(3);
        AlbumActivity activity = openSecondPicture(paths);

        // The shadow's fields are static, so both are set before use; with setting disallowed, the
        // button shows the message and no wallpaper is set.
        WallpaperShadow.allowed = false;
        WallpaperShadow.wallpaper = null;
        click(activity, R.id.btWallpaper);
        assertEquals(activity.getString(R.string.no_wallpaper_message), dialogMessage());
        assertNull(WallpaperShadow.wallpaper);
        // Once setting is allowed, the same button hands a bitmap to the shadow.
        WallpaperShadow.allowed = true;
        click(activity, R.id.btWallpaper);
        assertNotNull(WallpaperShadow.wallpaper);

        click(activity, R.id.btDelete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirms the delete in the dialog, then idles so the deletion runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(paths.get(1)).exists());
        // the details step back to the picture before the deleted one
        waitForShared(activity, paths.get(0));

        // Back from the details returns to the grid, which now holds two pictures: the former
        // third picture moves into the second cell and the third cell is empty.
        activity.onBackPressed();
        waitFor(() -> activity.findViewById(R.id.album_image_2) != null
                && paths.get(2).equals(activity.findViewById(R.id.album_image_2).getTag()));
        assertNull(activity.findViewById(R.id.album_image_3).getTag());
        // A second back leaves the album.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
