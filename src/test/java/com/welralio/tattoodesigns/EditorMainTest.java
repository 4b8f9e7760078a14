/*
 * Drives the editor, MainActivity, the way a user would, and checks what it shows and what it
 * writes. Each job starts from the home screen (SplashActivity) or from an editor opened on a 40 x
 * 20 picture whose left half is one colour and whose right half is blue. Robolectric's shadows
 * stand in for the screens the editor starts: each started intent is fetched, its screen is built
 * and driven, and its result is fed back with receiveResult. The crop and drag helpers come from
 * EditorTest. waitFor covers work that finishes later, such as loading, cropping and saving.
 */
package com.welralio.tattoodesigns;

import static com.welralio.tattoodesigns.EditorTest.drag;
import static com.welralio.tattoodesigns.EditorTest.picture;
import static com.welralio.tattoodesigns.EditorTest.result;
import static com.welralio.tattoodesigns.TestSupport.idle;
import static com.welralio.tattoodesigns.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.progressview.ProgressDialogThread;
import com.welralio.tattoodesigns.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The editor's jobs through MainActivity, from the home screen's camera and gallery to
 * save and share.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorMainTest {

    /**
     * Set fresh in setUp for each test, and used to build intents and new pictures.
     */
    private Application app;

    @Before
    public void setUp() {
        app = TestSupport.setUp();
    }

    private MainActivity openEditor(String path) {
        // The same file is passed as both the original and the cropped picture, as if a crop had
        // kept the whole of it. The back test shows that without crop_path the editor finishes at
        // once.
        Intent intent = new Intent(app, MainActivity.class).putExtra("image_path", path).putExtra("crop_path", path);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Bitmap shown(Activity activity) {
        // The picture the editor is showing. This only works while the main view holds a
        // BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_main)).getDrawable()).getBitmap();
    }

    /** Runs the crop screen started by the activity, dragging its bottom right corner to (right, 20), and hands its result back. */
    private static void crop(Activity caller, Intent cropIntent, float right) throws Exception {
        // Fails early if the caller started some screen other than the crop screen.
        assertEquals(CropActivity.class.getName(), cropIntent.getComponent().getClassName());
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        CropActivity.CropView view = crop.findViewById(R.id.crop_view);
        // The crop view loads its picture asynchronously, so dragging before a bitmap exists would
        // act on nothing.
        waitFor(() -> view.getCroppedBitmap() != null);
        // With right = 20 only the 20-pixel-wide left half is kept. With right = 40 the corner
        // stays where it is and the whole picture is kept.
        drag(view, 40, 20, right, 20);
        crop.findViewById(R.id.crop_done).performClick();
        // Hands the crop screen's own result intent back to the caller, as the system would.
        shadowOf(caller).receiveResult(cropIntent, Activity.RESULT_OK, result(crop));
    }

    /** The editor the home screen opens after the crop. */
    private MainActivity editorFrom(SplashActivity home) {
        // The intent is reused unchanged, so the paths the home screen put in it reach the editor.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void cameraPictureIsCroppedAndOpensInTheEditor() throws Exception {
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        home.findViewById(R.id.open_camera).performClick();
        // Only the camera intent is checked; no camera app runs.
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri must come from the app's file provider, whose authority is the package
        // name plus ".provider".
        assertEquals(app.getPackageName() + ".provider", output.getAuthority());
        // the camera app writes its picture where the uri points
        try (OutputStream out = new FileOutputStream(home.imageFile)) {
            // The red-and-blue picture is re-encoded into home.imageFile to play the part of the
            // camera.
            BitmapFactory.decodeFile(picture(app, Color.RED)).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The data intent is null, because the picture is already in the output file.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        // A crop to width 20 keeps only the red half. That is why the editor then shows a 20-wide,
        // all-red photo.
        crop(home, shadowOf(home).getNextStartedActivityForResult().intent, 20);

        Bitmap photo = shown(editorFrom(home));
        assertEquals(20, photo.getWidth());
        assertEquals(Color.RED, photo.getPixel(10, 10));
    }

    @Test
    public void galleryPickWithoutBodyPartsGoesThroughThePickerAndCrop() throws Exception {
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Stores an empty category list under "meta_data" before the pick.
        AppUtils.putString(app, "meta_data", "{\"shayari_category\":[]}");
        home.findViewById(R.id.open_gallery).performClick();
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // A file uri to a fresh green-left picture, as a gallery app might return.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picture(app, Color.GREEN)))));
        // Dragging to 40 leaves the whole picture, so pixel (0, 0) stays green.
        crop(home, shadowOf(home).getNextStartedActivityForResult().intent, 40);

        assertEquals(Color.GREEN, shown(editorFrom(home)).getPixel(0, 0));

        // a later pick that can't be read opens no crop screen with the earlier picture
        home.findViewById(R.id.open_gallery).performClick();
        picker = shadowOf(home).getNextStartedActivityForResult().intent;
        // The uri names a content provider that does not exist, so the pick cannot be read.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/picture")));
        // A crop screen must not be started with the earlier green picture.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.open_image_picker_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoMovesScalesAndLocksFlipsAndRotates() {
        MainActivity editor = openEditor(picture(app, Color.RED));
        ImageView photo = editor.findViewById(R.id.iv_main);
        assertEquals(Color.RED, shown(editor).getPixel(0, 0));

        // A one-finger drag from (10, 10) to (60, 30) should shift the photo by (50, 20).
        touch(photo, MotionEvent.ACTION_DOWN, 10, 10);
        touch(photo, MotionEvent.ACTION_MOVE, 60, 30);
        assertEquals(50, photo.getTranslationX(), 0.01);
        assertEquals(20, photo.getTranslationY(), 0.01);
        // A second finger, pointer index 1, goes down. The fingers are then 100 pixels apart, at x
        // = 50 and x = 150.
        touch(photo, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 10, 150, 10);
        // The fingers spread to 200 pixels apart, at x = 0 and x = 200, so the scale is 200 / 100
        // = 2.
        touch(photo, MotionEvent.ACTION_MOVE, 0, 10, 200, 10);
        assertEquals(2, photo.getScaleX(), 0.01);

        ImageView lock = editor.findViewById(R.id.iv_zoom_lock);
        lock.performClick();
        // After one click the icon turns green, and moves are no longer applied.
        assertEquals(0xFF43A047, icon(lock));
        touch(photo, MotionEvent.ACTION_DOWN, 10, 10);
        touch(photo, MotionEvent.ACTION_MOVE, 60, 60);
        // The drag to (60, 60) is ignored, so the X translation stays at 50.
        assertEquals(50, photo.getTranslationX(), 0.01);
        lock.performClick();
        assertEquals(0xFFE53935, icon(lock));

        editor.findViewById(R.id.tv_flip).performClick();
        // Flipping mirrors the photo, so the blue right half now sits at pixel (0, 0).
        assertEquals(Color.BLUE, shown(editor).getPixel(0, 0));
        editor.findViewById(R.id.tv_rotate).performClick();
        // Each rotate click is expected to add 90 degrees to the view's rotation.
        assertEquals(90, photo.getRotation(), 0.01);
    }

    /** The colour in the middle of the icon: green while move and zoom are off, red while on. */
    private static int icon(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Samples only the centre pixel, so the check assumes the icon is a flat colour there.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** A touch event with one or two fingers at the given points. */
    private static void touch(View view, int action, float... xy) {
        // The coordinates come in pairs, x then y, so 4 numbers make 2 pointers. An odd trailing
        // number is dropped.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 and 1 match the pointer index packed into ACTION_POINTER_DOWN by the
            // caller.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both now. Precision is 1, and meta state, buttons,
        // device, edge flags, source and flags are all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void cropButtonCropsTheOriginalAndTheEditorShowsIt() throws Exception {
        String path = picture(app, Color.RED);
        MainActivity editor = openEditor(path);
        editor.findViewById(R.id.tv_crop).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The crop screen gets the path the editor was opened with.
        assertEquals(path, intent.getStringExtra("image_uri"));
        crop(editor, intent, 20);
        assertEquals(20, shown(editor).getWidth());
    }

    @Test
    public void eraserStrokesShowAsTransparencyInTheEditor() throws Exception {
        String path = picture(app, Color.RED);
        MainActivity editor = openEditor(path);
        editor.findViewById(R.id.tv_eraser).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The eraser also starts from the editor's path.
        assertEquals(path, intent.getStringExtra("image_uri"));
        EraserActivity eraser = Robolectric.buildActivity(EraserActivity.class, intent).setup().get();
        EraserActivity.EraserView view = eraser.findViewById(R.id.eraser_view);
        // The eraser loads its bitmap asynchronously, like the crop view.
        waitFor(() -> view.getBitmap() != null);
        drag(view, 10, 10, 30, 10);
        eraser.findViewById(R.id.eraser_done).performClick();
        shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, result(eraser));

        // The stroke from x = 10 to x = 30 crosses (20, 10), which must come back fully
        // transparent. Pixel (0, 0), away from the stroke, keeps its red.
        assertEquals(0, Color.alpha(shown(editor).getPixel(20, 10)));
        assertEquals(Color.RED, shown(editor).getPixel(0, 0));
    }

    @Test
    public void changePhotoPicksCropsAndReloads() throws Exception {
        MainActivity editor = openEditor(picture(app, Color.RED));
        editor.findViewById(R.id.tv_gallery).performClick();
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Change photo reuses the same picker, then crop, path that the home screen uses.
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picture(app, Color.GREEN)))));
        crop(editor, shadowOf(editor).getNextStartedActivityForResult().intent, 40);
        assertEquals(Color.GREEN, shown(editor).getPixel(0, 0));
    }

    /** Save, as the save button or the exit dialog starts it; returns the share screen's intent. */
    static Intent saved(MainActivity editor) throws Exception {
        // A one-element array, because the lambda below cannot assign a local variable.
        Intent[] share = new Intent[1];
        // Saving finishes later, so this polls until the share screen is started.
        waitFor(() -> (share[0] = shadowOf(editor).getNextStartedActivity()) != null);
        assertEquals(ShareActivity.class.getName(), share[0].getComponent().getClassName());
        // from_main tells the share screen that the editor opened it.
        assertTrue(share[0].getBooleanExtra("from_main", false));
        return share[0];
    }

    @Test
    public void theLoadingDialogDismissedBeforeItsThreadShowsItStaysClosed() throws Exception {
        ProgressDialogThread loading = new ProgressDialogThread(openEditor(picture(app, Color.RED)));
        // start then join lets the thread run to its end before dismiss is called.
        loading.start();
        loading.join();
        loading.dismiss();
        // Runs anything the thread posted to the main looper. A late show would run here and
        // reopen the dialog.
        idle();
        // Reads the private dialog field, which the class does not expose.
        assertFalse(((Dialog) ReflectionHelpers.getField(loading, "dialog")).isShowing());
    }

    @Test
    public void saveWritesTheComposedPngAndShareDoneClosesTheEditor() throws Exception {
        MainActivity editor = openEditor(picture(app, Color.RED));
        editor.findViewById(R.id.iv_save).performClick();
        Intent intent = saved(editor);
        File file = new File(intent.getStringExtra("image_uri"));
        // The saved file sits directly in the album folder.
        assertEquals(AppUtils.getAlbumFolder(app), file.getParentFile());
        assertTrue(file.getName().matches("Tattoo on MyPic_\\d+\\.png"));
        Bitmap picture = BitmapFactory.decodeFile(file.getPath());
        // Quarter and three-quarter width land in the red and blue halves, so the saved picture
        // keeps the photo's layout.
        assertEquals(Color.RED, picture.getPixel(picture.getWidth() / 4, picture.getHeight() / 2));
        assertEquals(Color.BLUE, picture.getPixel(picture.getWidth() * 3 / 4, picture.getHeight() / 2));

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        share.findViewById(R.id.share_done).performClick();
        // Asserts that Done finished the share screen with RESULT_OK.
        result(share);
        // RESULT_OK from the share screen finishes the editor.
        shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void backAsksToSaveEditsAndLeavesWithoutThem() throws Exception {
        // without crop_path the editor closes at once
        Intent noCrop = new Intent(app, MainActivity.class).putExtra("image_path", picture(app, Color.RED));
        assertTrue(Robolectric.buildActivity(MainActivity.class, noCrop).setup().get().isFinishing());

        // the loaded photo counts as an edit: back asks; Exit leaves
        MainActivity editor = openEditor(picture(app, Color.RED));
        editor.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is recognised by its title text, found through AppCompat's title view id.
        assertEquals(editor.getString(R.string.exit_title), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The negative button is the one that exits without saving.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());

        // Save in the dialog saves and shares; after a save back leaves with RESULT_CANCELED
        editor = openEditor(picture(app, Color.RED));
        editor.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        saved(editor);
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        // Once a save has happened, back no longer asks; it finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }
}
