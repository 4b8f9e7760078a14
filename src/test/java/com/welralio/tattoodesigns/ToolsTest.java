/*
 * Checks the image filters directly on a small synthetic bitmap, and checks MagicBrushView on a
 * bare activity. photo() builds a 30×30 picture with a vertical orange/blue edge at x 15 and
 * partly transparent top rows, so each filter's effect can be measured at chosen pixels. The brush
 * test feeds the view touch events and renders it to a bitmap, then compares stamped pixels with
 * asset colours. render() and asset() are also used by ToolsEditorTest.
 */
package com.welralio.tattoodesigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.android.magicBrushView.BrushResources;
import com.android.magicBrushView.MagicBrushView;

import net.alhazmy13.imagefilter.ImageFilter;
import net.alhazmy13.imagefilter.ImageFilter.Filter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The editor's tools: the filters' pixel rules and the magic brush canvas, as MainActivity drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    private static final int ORANGE = Color.rgb(230, 150, 60);
    private static final int BLUE = Color.rgb(50, 100, 200);

    /** 30×30: left half orange, right half blue with a dark spot; the top rows half transparent, a corner clear. */
    static Bitmap photo() {
        Bitmap bitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 30; x++) {
                // Alpha is 0 in the 3×3 corner, 0x80 in the rest of rows 0 to 5, and 0xFF below.
                // So 1,1 is clear, 10,2 is half transparent and 5,20 is opaque.
                int alpha = x < 3 && y < 3 ? 0 : y < 6 ? 0x80 : 0xFF;
                // Colour is orange for x below 15, a dark green 4×4 spot at x 22 to 25 and y 24 to
                // 27, and blue elsewhere.
                int colour = x < 15 ? ORANGE : x >= 22 && x < 26 && y >= 24 && y < 28 ? Color.rgb(0, 60, 0) : BLUE;
                // Alpha goes in the top byte over the colour's low 24 bits; for example, 0x80 with
                // orange gives 0x80E6963C.
                bitmap.setPixel(x, y, (alpha << 24) | (colour & 0xFFFFFF));
            }
        }
        return bitmap;
    }

    /** The options of MainActivity.applyFilterEffect, filter by filter. */
    static Bitmap filter(Bitmap src, Filter filter) {
        switch (filter) {
            case AVERAGE_BLUR: return ImageFilter.applyFilter(src, filter, 9);
            case OIL: return ImageFilter.applyFilter(src, filter, 10);
            case NEON: return ImageFilter.applyFilter(src, filter, 200, 50, 100);
            case PIXELATE: return ImageFilter.applyFilter(src, filter, 9);
            case LIGHT: return ImageFilter.applyFilter(src, filter, 15, 15, 15);
            // The division is integer first: 30 / 2 * 95 is 1425, so the option passed is 14.25.
            case LOMO: return ImageFilter.applyFilter(src, filter, (double) (30 / 2 * 95) / 100.0);
            case GAUSSIAN_BLUR: return ImageFilter.applyFilter(src, filter, 1.2);
            case SOFT_GLOW: return ImageFilter.applyFilter(src, filter, 0.6);
            case MOTION_BLUR: return ImageFilter.applyFilter(src, filter, 5, 1);
            default: return ImageFilter.applyFilter(src, filter);
        }
    }

    @Test
    public void everyFilterMakesANewPictureThatKeepsTransparency() {
        Bitmap src = photo();
        int[] before = pixels(src);
        for (Filter filter : Filter.values()) {
            Bitmap out = filter(src, filter);
            int[] after = pixels(out);
            // Every filter must keep the size, keep each pixel's alpha and change at least one
            // opaque pixel.
            assertEquals(before.length, after.length);
            boolean changed = false;
            for (int i = 0; i < before.length; i++) {
                assertEquals(filter + " alpha at " + i, Color.alpha(before[i]), Color.alpha(after[i]));
                changed |= Color.alpha(before[i]) == 0xFF && before[i] != after[i];
            }
            assertTrue(filter + " changes the picture", changed);
        }
        // No filter may change the source bitmap in place.
        assertTrue("the source stays", java.util.Arrays.equals(before, pixels(src)));
    }

    @Test
    public void colourFiltersFollowTheirNames() {
        Bitmap src = photo();
        int grey = filter(src, Filter.GRAY).getPixel(5, 20);
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
        // Opaque orange at 5,20 inverts to 255 minus each channel, which is 25,105,195.
        assertEquals(Color.rgb(25, 105, 195), filter(src, Filter.INVERT).getPixel(5, 20));
        // BLOCK turns the orange side white and the blue side black.
        assertEquals(Color.WHITE, filter(src, Filter.BLOCK).getPixel(5, 20));
        assertEquals(Color.BLACK, filter(src, Filter.BLOCK).getPixel(25, 20));
        int sepia = filter(src, Filter.OLD).getPixel(25, 20);
        assertTrue(Color.red(sepia) > Color.green(sepia) && Color.green(sepia) > Color.blue(sepia));
        int neonFlat = filter(src, Filter.NEON).getPixel(5, 20);
        // x 15 is the first blue column, so NEON lights that edge and leaves the flat orange
        // black.
        int neonEdge = filter(src, Filter.NEON).getPixel(15, 20);
        assertEquals(Color.BLACK, neonFlat);
        assertTrue(Color.red(neonEdge) > Color.blue(neonEdge) && Color.blue(neonEdge) > Color.green(neonEdge));
        Bitmap tv = filter(src, Filter.TV);
        // TV leaves row 20 as it was but darkens the red of row 21.
        assertEquals(src.getPixel(5, 20), tv.getPixel(5, 20));
        assertTrue(Color.red(tv.getPixel(5, 21)) < Color.red(src.getPixel(5, 21)));
        Bitmap light = filter(src, Filter.LIGHT);
        assertTrue(Color.blue(light.getPixel(14, 15)) > Color.blue(src.getPixel(14, 15)));
        // LIGHT leaves the corner at 0,29 unchanged, while LOMO darkens it.
        assertEquals(src.getPixel(0, 29), light.getPixel(0, 29));
        assertTrue(Color.red(filter(src, Filter.LOMO).getPixel(0, 29)) < Color.red(src.getPixel(0, 29)));
        assertEquals(Color.WHITE, filter(src, Filter.SKETCH).getPixel(5, 20));
    }

    @Test
    public void blursSmoothTheEdgeAndPixelateMakesBlocks() {
        Bitmap src = photo();
        for (Filter blur : new Filter[]{Filter.AVERAGE_BLUR, Filter.GAUSSIAN_BLUR, Filter.MOTION_BLUR}) {
            int edge = filter(src, blur).getPixel(14, 20);
            // x 14 is the last orange column. Mixing in blue 50,100,200 raises blue above orange's
            // 60 and lowers red below its 230.
            assertTrue(blur + " mixes the colours", Color.blue(edge) > 60 && Color.red(edge) < 230);
        }
        int glow = filter(src, Filter.SOFT_GLOW).getPixel(5, 20);
        // SOFT_GLOW must brighten orange in every channel.
        assertTrue(Color.red(glow) > 230 && Color.green(glow) > 150 && Color.blue(glow) > 60);
        // Well inside the orange half, the average blur must leave the colour exact.
        assertEquals(ORANGE, filter(src, Filter.AVERAGE_BLUR).getPixel(3, 20));
        int sharp = filter(src, Filter.SHARPEN).getPixel(14, 20);
        // SHARPEN overshoots at the edge until red clamps at 255 and blue at 0.
        assertTrue(Color.red(sharp) == 255 && Color.blue(sharp) == 0);
        Bitmap blocks = filter(src, Filter.PIXELATE);
        // Pixelate blocks: 9,18 and 17,26 share one averaged colour that is not pure orange, and
        // 18,18 lies in the next block.
        assertEquals(blocks.getPixel(9, 18), blocks.getPixel(17, 26));
        assertNotEquals(ORANGE, blocks.getPixel(9, 18));
        assertNotEquals(blocks.getPixel(9, 18), blocks.getPixel(18, 18));
    }

    @Test
    public void brushStampsOnlyWhileUnlockedAndResetClearsWhatApplyDidNotKeep() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MagicBrushView view = new MagicBrushView(activity, null);
        // 200×100 with no parent, so touches go straight to the view.
        view.layout(0, 0, 200, 100);
        assertFalse("locked at the start: touches pass through", stroke(view, 50));
        BrushResources brushes = new BrushResources(activity).init(activity);
        view.setMagicBrushRes(brushes.getBrush(activity, 8));
        assertFalse("a brush alone doesn't unlock", stroke(view, 50));
        // drawingLocked is a public field; clearing it is what unlocks the view here, since the
        // brush alone did not.
        view.drawingLocked = false;
        assertTrue(stroke(view, 50));
        int brushA = asset(activity, "MagicBrush/brush_a.png").getPixel(16, 16);
        Bitmap drawn = render(view);
        // The stroke at y 50, from x 20 to 180, stamps along its whole path, but row 10 stays
        // clear.
        assertEquals(brushA, drawn.getPixel(20, 50));
        assertEquals("stamps follow the finger", brushA, drawn.getPixel(100, 50));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(100, 10));
        // apply keeps the first stroke. The second stroke, drawn with brush 0 along y 10, shows
        // brush_w_a.png's centre, and reset then clears it while the applied stroke stays.
        view.apply();
        view.setMagicBrushRes(brushes.getBrush(activity, 0));
        stroke(view, 10);
        assertEquals(asset(activity, "MagicBrush/brush_w_a.png").getPixel(16, 16), render(view).getPixel(100, 10));
        view.reset();
        assertEquals("applied strokes stay", brushA, render(view).getPixel(100, 50));
        assertEquals(Color.TRANSPARENT, render(view).getPixel(100, 10));
    }

    private static boolean stroke(MagicBrushView view, int y) {
        long t = SystemClock.uptimeMillis();
        // Returns whether ACTION_DOWN was consumed, which is false while the view is locked.
        boolean down = view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 180, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 180, y, 0));
        return down;
    }

    static Bitmap render(MagicBrushView view) {
        // Draws the view into a fresh bitmap of its own size so its pixels can be read.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static Bitmap asset(Context context, String path) {
        try (java.io.InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (java.io.IOException e) {
            // An IOException fails the test instead of returning a value.
            throw new AssertionError(e);
        }
    }

    static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Pixels are read row-major with a stride equal to the width, so index i is at x i %
        // width, y i / width.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }
}
