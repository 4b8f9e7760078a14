/*
 * Drives the crop, eraser and share screens on their own, each built from the intent the editor
 * would send. Small 40 x 20 pictures with a coloured left half and a blue right half are written
 * to the album by picture. drag turns picture pixels into view touches, and result checks that a
 * screen finished with RESULT_OK. These three static helpers are shared with EditorMainTest.
 */
package com.welralio.tattoodesigns;

import static com.welralio.tattoodesigns.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.welralio.tattoodesigns.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The editor's crop, eraser and share screens, each started as the editor starts it.
 * Native graphics, so that drawing really changes pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    /** A 40 x 20 PNG in the album: the left half in the given colour, the right half blue. */
    static String picture(Context context, int left) {
        // ARGB_8888, so each pixel keeps full colour and alpha through setPixel.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                bitmap.setPixel(x, y, x < 20 ? left : Color.BLUE);
            }
        }
        // The nanoTime suffix gives each call its own file, so pictures from earlier calls are
        // never overwritten. Returns the path that saveBitmap reports.
        return AppUtils.saveBitmap(context, bitmap, "picture_" + System.nanoTime(), 100, "png");
    }

    /** A one-finger drag on the view, in the picture's pixels (40 x 20 fitted and centred). */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // Fit-centre mapping. For example, a 400 x 400 view gives scale = min(10, 20) = 10, left =
        // 0 and top = (400 - 200) / 2 = 100. Picture point (20, 10) then lands at (200, 200) in
        // the view.
        float scale = Math.min(view.getWidth() / 40f, view.getHeight() / 20f);
        float left = (view.getWidth() - 40 * scale) / 2;
        float top = (view.getHeight() - 20 * scale) / 2;
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // DOWN goes to the start point. MOVE and UP both go to the end point, so the stroke is
            // one straight segment.
            float x = i == 0 ? fromX : toX;
            float y = i == 0 ? fromY : toY;
            // All three events share one time stamp, so nothing in the view can treat the gesture
            // as slow.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], left + x * scale, top + y * scale, 0));
        }
    }

    static Intent result(Activity activity) {
        // Fails if the screen did not finish, or finished without RESULT_OK. Returns the data
        // intent it left behind.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void cropReturnsTheCroppedPngAndTheOriginalPath() throws Exception {
        String path = picture(RuntimeEnvironment.getApplication(), Color.RED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class).putExtra("image_uri", path);
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        CropActivity.CropView view = activity.findViewById(R.id.crop_view);
        // Cropping happens only after the view has its bitmap.
        waitFor(() -> view.getCroppedBitmap() != null);
        // the bottom right corner dragged to the middle of the bottom edge keeps the red half
        drag(view, 40, 20, 20, 20);
        activity.findViewById(R.id.crop_done).performClick();

        Intent data = result(activity);
        // The original path is handed back beside the new crop_path.
        assertEquals(path, data.getStringExtra("image_path"));
        Bitmap crop = BitmapFactory.decodeFile(data.getStringExtra("crop_path"));
        assertEquals(20, crop.getWidth());
        assertEquals(20, crop.getHeight());
        // Column 19 is the last column kept, so the cut fell at the red/blue border and no blue
        // slipped in.
        assertEquals(Color.RED, crop.getPixel(19, 10));
    }

    @Test
    public void cropOfAMissingPictureSaysSoAndCloses() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class).putExtra("image_uri", "/no/such.png");
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        // Loading fails asynchronously, so this waits for the screen to close itself.
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.open_image_picker_error), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void eraserStrokesClearPixelsAndReturnATransparentPng() throws Exception {
        String path = picture(RuntimeEnvironment.getApplication(), Color.RED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EraserActivity.class).putExtra("image_uri", path);
        EraserActivity activity = Robolectric.buildActivity(EraserActivity.class, intent).setup().get();
        EraserActivity.EraserView view = activity.findViewById(R.id.eraser_view);
        waitFor(() -> view.getBitmap() != null);
        // A horizontal stroke across the middle row, from x = 10 to x = 30, crossing the red/blue
        // border.
        drag(view, 10, 10, 30, 10);
        activity.findViewById(R.id.eraser_done).performClick();

        Intent data = result(activity);
        assertEquals(path, data.getStringExtra("image_path"));
        String erasePath = data.getStringExtra("erase_path");
        // The erased result is a PNG, a format that can hold transparency.
        assertTrue(erasePath.endsWith(".png"));
        Bitmap erased = BitmapFactory.decodeFile(erasePath);
        assertEquals(0, Color.alpha(erased.getPixel(20, 10)));
        // Corners away from the stroke keep their colours, red on the left and blue on the right.
        assertEquals(Color.RED, erased.getPixel(0, 0));
        assertEquals(Color.BLUE, erased.getPixel(39, 0));
    }

    @Test
    public void eraserOnAJpegPhotoLeavesTransparentPixels() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The picture is re-saved as a JPEG, a format with no alpha channel.
        String path = AppUtils.saveBitmap(context, BitmapFactory.decodeFile(picture(context, Color.RED)), "camera", 100, "jpg");
        Intent intent = new Intent(context, EraserActivity.class).putExtra("image_uri", path);
        EraserActivity activity = Robolectric.buildActivity(EraserActivity.class, intent).setup().get();
        EraserActivity.EraserView view = activity.findViewById(R.id.eraser_view);
        waitFor(() -> view.getBitmap() != null);
        drag(view, 10, 10, 30, 10);
        activity.findViewById(R.id.eraser_done).performClick();
        Bitmap erased = BitmapFactory.decodeFile(result(activity).getStringExtra("erase_path"));
        assertEquals(0, Color.alpha(erased.getPixel(20, 10)));
        // Untouched pixels stay fully opaque, while the stroke is still transparent even though
        // the source had no alpha.
        assertEquals(255, Color.alpha(erased.getPixel(0, 0)));
    }

    @Test
    public void shareSendsTheSavedPictureAndDoneReturnsOk() {
        String path = picture(RuntimeEnvironment.getApplication(), Color.RED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra("image_uri", path).putExtra("from_main", true);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // The share screen shows the saved 40-pixel-wide picture at its full width.
        assertEquals(40, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.share_image)).getDrawable()).getBitmap().getWidth());
        activity.findViewById(R.id.share_button).performClick();
        // The send intent is wrapped as EXTRA_INTENT inside the intent that was actually started.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(activity.getPackageName() + ".provider", uri.getAuthority());
        // The content uri ends with the saved file's name, so it points at that picture.
        assertTrue(uri.getPath().endsWith(new File(path).getName()));
        // The receiving app is granted read access to the uri.
        assertNotEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.findViewById(R.id.share_done).performClick();
        // Done finishes the share screen with RESULT_OK.
        result(activity);
    }
}
