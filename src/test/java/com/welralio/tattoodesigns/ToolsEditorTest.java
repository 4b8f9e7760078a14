/*
 * Runs MainActivity on a 60×60 PNG written to the files folder, with Robolectric's native graphics
 * so that bitmaps hold real pixels. The tests exercise the magic brush and filter panels through
 * their tab buttons and lists. Panels open and rows are tapped while the main looper clock
 * advances by set amounts. Filter results come from another thread and are awaited with waitFor.
 * Checks compare sampled pixels with the brush asset's centre and with inverted orange, and the
 * last test follows the save through to the ShareActivity intent.
 */
package com.welralio.tattoodesigns;

import static com.welralio.tattoodesigns.TestSupport.idle;
import static com.welralio.tattoodesigns.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.magicBrushView.MagicBrushView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The editor's tools through the editor: the magic brush and filter panels, and a saved picture carrying both.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsEditorTest {

    private static final int ORANGE = Color.rgb(230, 150, 60);

    /** The editor on a 60×60 orange photo whose top-left quarter is transparent. */
    private MainActivity start() throws Exception {
        TestSupport.setUp();
        Bitmap photo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(ORANGE);
        // A zeroed 30×30 block at the origin, with stride 30, makes the top-left quarter fully
        // transparent. The rest stays opaque orange, so 45,45 is orange.
        photo.setPixels(new int[30 * 30], 0, 30, 0, 0, 30, 30);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The same file is passed as both image_path and crop_path.
        Intent intent = new Intent().putExtra("image_path", file.getPath()).putExtra("crop_path", file.getPath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static View openPanel(MainActivity activity, int tab, int panel, int list, int count) {
        activity.findViewById(tab).performClick();
        // Advances the looper clock 100 ms so that delayed work showing the panel runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, activity.findViewById(panel).getVisibility());
        RecyclerView recycler = activity.findViewById(list);
        assertEquals(count, recycler.getAdapter().getItemCount());
        return recycler;
    }

    private static void pick(View list, int position) {
        ((RecyclerView) list).scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((RecyclerView) list).findViewHolderForAdapterPosition(position).itemView.performClick();
        // 600 ms of looper time lets the pick's delayed work finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static boolean stroke(View view) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 4f;
        // Makes a horizontal stroke a quarter of the way down, from x 10 to 10 short of the right
        // edge. The result is whether ACTION_DOWN was consumed, which is false while the brush is
        // locked.
        boolean down = view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, view.getWidth() - 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, view.getWidth() - 10, y, 0));
        return down;
    }

    private static Bitmap shown(MainActivity activity) {
        // Tests compare this bitmap by reference to see when the filter replaces it or when the
        // original comes back.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_main)).getDrawable()).getBitmap();
    }

    @Test
    public void magicBrushPanelPicksABrushThatDrawsUntilClosed() throws Exception {
        MainActivity activity = start();
        MagicBrushView brush = activity.findViewById(R.id.magic_brush_view);
        assertFalse("locked until a brush is picked", stroke(brush));
        View list = openPanel(activity, R.id.tv_brush, R.id.layout_brush, R.id.rv_brush, 20);
        pick(list, 8);
        assertTrue(stroke(brush));
        int brushA = ToolsTest.asset(activity, "MagicBrush/brush_a.png").getPixel(16, 16);
        // The middle of the stroke must show the centre pixel of brush_a.png, so brush 8 stamps
        // that asset.
        assertEquals(brushA, ToolsTest.render(brush).getPixel(brush.getWidth() / 2, brush.getHeight() / 4));
        activity.findViewById(R.id.iv_brush_reset).performClick();
        assertEquals(Color.TRANSPARENT, ToolsTest.render(brush).getPixel(brush.getWidth() / 2, brush.getHeight() / 4));
        activity.findViewById(R.id.iv_close_brush).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_brush).getVisibility());
        // Closing the panel locks the brush again, so ACTION_DOWN goes unconsumed.
        assertFalse("closed: touches reach the photo", stroke(brush));
    }

    @Test
    public void filterPanelFiltersThePhotoAndTheFirstEntryRestoresIt() throws Exception {
        MainActivity activity = start();
        Bitmap original = shown(activity);
        View list = openPanel(activity, R.id.tv_filter, R.id.layout_filter, R.id.rv_filter, 20);
        pick(list, 8);
        waitFor(() -> shown(activity) != original);
        // Entry 8 must invert the photo: orange 230,150,60 becomes 255 minus each channel,
        // 25,105,195, while the transparent quarter keeps alpha 0.
        assertEquals(Color.rgb(25, 105, 195), shown(activity).getPixel(45, 45));
        assertEquals("transparency kept", 0, Color.alpha(shown(activity).getPixel(10, 10)));
        pick(list, 1);
        // After entry 1, the test waits until red equals green at 45,45, as a grey result would
        // give.
        waitFor(() -> Color.red(shown(activity).getPixel(45, 45)) == Color.green(shown(activity).getPixel(45, 45)));
        pick(list, 0);
        // Entry 0 must restore the very same bitmap object, not a copy of it.
        waitFor(() -> shown(activity) == original);
        activity.findViewById(R.id.iv_close_filter).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_filter).getVisibility());
    }

    @Test
    public void savedPictureCarriesStrokesAndFilter() throws Exception {
        MainActivity activity = start();
        Bitmap original = shown(activity);
        pick(openPanel(activity, R.id.tv_filter, R.id.layout_filter, R.id.rv_filter, 20), 8);
        waitFor(() -> shown(activity) != original);
        pick(openPanel(activity, R.id.tv_brush, R.id.layout_brush, R.id.rv_brush, 20), 8);
        MagicBrushView brush = activity.findViewById(R.id.magic_brush_view);
        assertTrue(stroke(brush));
        // where the stroke went, before the closing panels give the picture more room
        int x = brush.getWidth() / 2;
        int y = brush.getHeight() / 4;
        activity.findViewById(R.id.iv_save).performClick();
        Intent[] share = new Intent[1];
        // The one-element array lets the lambda store the intent. getNextStartedActivity removes
        // the intent from the queue, so it must be kept once it is read.
        waitFor(() -> (share[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ShareActivity.class.getName(), share[0].getComponent().getClassName());
        Bitmap saved = BitmapFactory.decodeFile(share[0].getStringExtra("image_uri"));
        int brushA = ToolsTest.asset(activity, "MagicBrush/brush_a.png").getPixel(16, 16);
        // The saved file must keep the stroke at the spot measured before saving, and the photo
        // under the check point must stay inverted.
        assertEquals(brushA, saved.getPixel(x, y));
        assertEquals("the inverted photo", Color.rgb(25, 105, 195), saved.getPixel(saved.getWidth() / 2 + 20, saved.getHeight() / 2 + 20));
    }
}
