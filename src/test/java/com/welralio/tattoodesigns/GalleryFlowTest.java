/*
 * Drives the gallery through both of its callers, the home screen and the editor's photo change,
 * and checks what each caller does with the pick. One StubServer serves the app data for the whole
 * class. Each setUp loads that data and stores one real picture in the first category's folder, so
 * the gallery opens with a filled grid instead of starting a download. pickThrough checks the
 * request that opens the gallery, builds the gallery from that intent, taps the picture and feeds
 * the gallery's result back to the caller by hand. The assertions after it show how the caller
 * handled the result.
 */
package com.welralio.tattoodesigns;

import static com.welralio.tattoodesigns.GalleryTest.grid;
import static com.welralio.tattoodesigns.GalleryTest.loadAppData;
import static com.welralio.tattoodesigns.GalleryTest.tap;
import static com.welralio.tattoodesigns.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.welralio.tattoodesigns.utils.AppConstants;
import com.welralio.tattoodesigns.utils.AppUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The gallery as the home screen and the editor reach it: request 314 and the pick
 * coming back as the editor's picture.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryFlowTest {

    /**
     * Static so that a single server serves every test in the class. startServer creates it before
     * the first test and stopServer closes it after the last.
     */
    private static StubServer server;
    private Application app;
    /**
     * The absolute path of the one stored picture, which every flow must hand on unchanged.
     */
    private String picture;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new StubServer();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void setUp() throws IOException {
        app = TestSupport.setUp();
        // The key joins the update-check constant with the running app version, so only this
        // version's flag is set to false before any screen starts.
        AppUtils.putBoolean(app, AppConstants.PREF_CHECK_UPDATE + AppUtils.getAppVersion(app), false);
        // Caches the server's app data answer and applies its meta data, which is where the
        // gallery's two categories come from.
        loadAppData(app, server.baseUrl());
        // Using the first category's folder means the gallery finds a picture there and does not
        // start the directory download.
        File folder = new File(app.getFilesDir(), "Directory/301");
        folder.mkdirs();
        picture = new File(folder, "arm.png").getAbsolutePath();
        // Copies a real PNG from the app's drawables so the stored file decodes as a picture.
        // Files.copy throws if the target already exists, so each test needs a fresh files
        // directory.
        Files.copy(new File("src/main/res/drawable/ic_add_photo.png").toPath(), new File(picture).toPath());
    }

    /** Opens the gallery from the starter's request, taps the picture and hands the result back. */
    private void pickThrough(Activity starter) {
        ShadowActivity.IntentForResult open = shadowOf(starter).getNextStartedActivityForResult();
        assertEquals(BackgroundsGalleryActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(314, open.requestCode);
        // Built from the caller's own intent so the gallery sees exactly the extras the caller
        // sent.
        BackgroundsGalleryActivity gallery = Robolectric.buildActivity(BackgroundsGalleryActivity.class, open.intent).setup().get();
        idle();
        RecyclerView strip = gallery.findViewById(R.id.category_recycler_view);
        assertEquals(2, strip.getAdapter().getItemCount());
        // With one stored picture the grid holds two items: the picker tile at 0 and arm.png at 1.
        // Tapping position 1 therefore returns the picture.
        tap(grid(gallery), 1);
        // Robolectric does not route results between activities on its own. The gallery's result
        // code and intent are passed to the caller's result handler here, and the idle that
        // follows runs whatever the caller posts in response.
        shadowOf(starter).receiveResult(open.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        idle();
    }

    @Test
    public void homeGalleryButtonOpensTheGalleryAndThePickOpensTheEditor() {
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        home.findViewById(R.id.open_gallery).performClick();
        idle();
        pickThrough(home);
        // The home screen reacts to the gallery's result by starting the editor for a result of
        // its own.
        ShadowActivity.IntentForResult editor = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), editor.intent.getComponent().getClassName());
        // A plain pick carries a single path, so the editor gets the same picture as both its crop
        // path and its image path.
        assertEquals(picture, editor.intent.getStringExtra("crop_path"));
        assertEquals(picture, editor.intent.getStringExtra("image_path"));
    }

    @Test
    public void aCroppedPickFromTheGalleryOpensTheEditorWithBothPaths() {
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        home.findViewById(R.id.open_gallery).performClick();
        idle();
        // The gallery itself is skipped. A result shaped like the crop screen's answer, with two
        // different paths, is fed straight to the home screen.
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(open, Activity.RESULT_OK,
                new Intent().putExtra("crop_path", "/c.png").putExtra("image_path", "/i.png"));
        idle();
        // The editor receives the two paths unchanged, not collapsed into one.
        Intent editor = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("/c.png", editor.getStringExtra("crop_path"));
        assertEquals("/i.png", editor.getStringExtra("image_path"));
    }

    @Test
    public void editorChangePhotoReachesTheSameGallery() {
        // Only the path is passed to the editor; no file is written there.
        String photo = new File(app.getCacheDir(), "photo.png").getAbsolutePath();
        Intent intent = new Intent(app, MainActivity.class).putExtra("crop_path", photo).putExtra("image_path", photo);
        MainActivity editor = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        editor.findViewById(0x7f090101).performClick();
        idle();
        pickThrough(editor);
        // cropPath is private and is read by reflection. After the pick it holds the stored
        // picture's path instead of the photo's.
        assertEquals(picture, ReflectionHelpers.getField(editor, "cropPath"));
    }
}
