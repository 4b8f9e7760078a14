/*
 * Robolectric tests that build StickerView layers inside a 400×400 RelativeLayout the way the
 * editor does, drive them with synthesized touches, and check the result by rendering the
 * container to a bitmap and reading pixels. addLayer wires each layer's OperationListener to
 * shared state: the layers list, the activeLayer selection and the colorDialog that a colour edit
 * opens. The dialog reports back through callback, which finds the layer by its index in layers.
 * Its pick request opens a ColorPickerBuilder dialog whose wheel choices go into pickedColors and
 * whose positive button pushes the choice back into colorDialog.
 */
package com.welralio.tattoodesigns;

import static com.welralio.tattoodesigns.TestSupport.idle;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.welralio.tattoodesigns.colorpicker.ColorPickerBuilder;
import com.welralio.tattoodesigns.colorwheel.ColorWheel;
import com.welralio.tattoodesigns.dialogs.LayerColorDialog;
import com.welralio.tattoodesigns.dialogs.LayerDialogCallback;
import com.welralio.tattoodesigns.layers.StickerView;
import com.welralio.tattoodesigns.pickerview.PickerStyle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The layers over the photo (StickerView), their colour dialog and the colour picker, driven as the editor drives
 * them (MainActivity.addLayer, showLayerColorDialog, showLayerColorPicker). Pixels are checked, so graphics are native.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayersTest {
    private AppCompatActivity activity;
    private RelativeLayout container;
    /**
     * Mirrors the container's layers in the order they were added. The index here is the position
     * handed to LayerColorDialog and used by callback to find the layer again, so it must stay in
     * step with the container's children.
     */
    private final List<View> layers = new ArrayList<>();
    /**
     * The single layer in edit mode. addLayer and onEdit clear the previous one before setting the
     * new one, so at most one layer draws its handles.
     */
    private StickerView activeLayer;
    /**
     * The dialog most recently opened by onColorEdit. The picker's positive button writes into it,
     * so a pick request is only valid while it is set.
     */
    private LayerColorDialog colorDialog;
    /**
     * Every colour the picker's wheel reported, in the order reported.
     */
    private final List<Integer> pickedColors = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so views can be attached
        // and dialogs shown.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        container = new RelativeLayout(activity);
        activity.setContentView(container);
    }

    /** As MainActivity.addLayer: a 100×100 picture in a 400×400 container shows at (100,100)-(300,300). */
    private StickerView addLayer(int color) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        StickerView layer = new StickerView(activity);
        layer.setBitmap(bitmap);
        layer.setOperationListener(new StickerView.OperationListener() {
            @Override
            public void onDeleteClick() {
                // Removing the layer from both layers and the container keeps the indices used by
                // callback aligned with what is on screen.
                layers.remove(layer);
                container.removeView(layer);
            }

            @Override
            public void onEdit(StickerView edited) {
                // Relies on activeLayer being set, which addLayer guarantees once any layer
                // exists. The old layer is cleared first so that only the edited one keeps its
                // handles.
                activeLayer.setInEdit(false);
                activeLayer = edited;
                activeLayer.setInEdit(true);
            }

            @Override
            public void onTop(StickerView top) {
            }

            @Override
            public void onColorEdit(StickerView edited) {
                // Passes the layer's current tint channels so the dialog's bars start from the
                // last applied values. The position comes from layers.indexOf and is handed back
                // unchanged in onLayerResult.
                colorDialog = new LayerColorDialog(activity, edited.getBitmap(), true, layers.indexOf(edited), edited.getLayerRed(),
                        edited.getLayerGreen(), edited.getLayerBlue(), edited.getLayerAlpha(), callback);
                // Not cancelable, so the dialog closes only through its own buttons, which the
                // tests press by their text.
                colorDialog.setCancelable(false);
                colorDialog.show();
            }
        });
        // Each layer fills the whole container, so every touch reaches every layer, and
        // StickerView's own hit test decides whether it consumes the touch.
        container.addView(layer, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layers.add(layer);
        // Deselects the previous layer so the new one is the only one in edit mode.
        if (activeLayer != null) {
            activeLayer.setInEdit(false);
        }
        activeLayer = layer;
        layer.setInEdit(true);
        // Fixes the size at 400×400 right away, so pixel() and the touch helpers see final bounds
        // without waiting for a layout pass.
        container.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 400, 400);
        return layer;
    }

    /** As MainActivity.layerColorCallback. */
    private final LayerDialogCallback callback = new LayerDialogCallback() {
        // Casts the layers entry at position back to StickerView and applies the tinted bitmap
        // with its four channels. isUpdate is not used here.
        @Override
        public void onLayerResult(Bitmap bitmap, boolean isUpdate, int position, int red, int green, int blue, int alpha) {
            ((StickerView) layers.get(position)).updateLayer(bitmap, red, green, blue, alpha);
        }

        // The initial colour carries alpha 0x80, and each wheel selection is appended to
        // pickedColors through the listener.
        @Override
        public void onColorPickRequested() {
            // as MainActivity.showLayerColorPicker and onLayerColorSelected
            ColorPickerBuilder.with(activity).setTitle(2131689655).initialColor(0x80FFA86F).wheelType(PickerStyle.Shape.CIRCLE)
                    .density(8).setOnColorSelectedListener(pickedColors::add)
                    .setPositiveButton(2131689538, (dialog, selectedColor, allColors) -> {
                        // Dismisses the picker first, then hands the chosen colour to the colour
                        // dialog, which is still open underneath and sets its bars from it.
                        dialog.dismiss();
                        colorDialog.setColor(selectedColor);
                    })
                    .setNegativeButton(2131689515, (dialog, which) -> dialog.dismiss()).build().show();
        }
    };

    /**
     * Down time and event time are both now, with meta state 0. Dispatching through the container
     * lets it offer the event to its children top-most first, so the upper layer sees it before
     * the lower one.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Renders the whole container into a fresh 400×400 bitmap on every call, so the result
     * reflects handles and tint as they are currently drawn. Real pixel values need the native
     * graphics mode set on the class.
     */
    private int pixel(int x, int y) {
        Bitmap shot = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        container.draw(new Canvas(shot));
        return shot.getPixel(x, y);
    }

    /**
     * Depth-first, pre-order search that includes root itself, so a dialog's decor view and all of
     * its descendants are covered.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Buttons are matched by the displayed text of the string resource. idle() then runs queued
     * work such as dismissals before the caller checks state. The test fails if no button shows
     * that text.
     */
    private void click(Dialog dialog, int text) {
        for (Button button : find(dialog.getWindow().getDecorView(), Button.class)) {
            if (activity.getString(text).contentEquals(button.getText())) {
                button.performClick();
                idle();
                return;
            }
        }
        fail("no button " + activity.getString(text));
    }

    @Test
    public void tapSelectsDragMovesAndTheDeleteHandleRemoves() {
        StickerView lower = addLayer(Color.GREEN);
        StickerView upper = addLayer(Color.YELLOW);
        // the layer added last is selected: its delete and rotate handles show at its corners
        assertEquals(Color.RED, pixel(100, 100));
        assertEquals(Color.BLUE, pixel(300, 300));

        // drag the upper layer 60 to the right: the lower one shows on its left, the upper one beyond 300
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        // Two moves of 30 each add up to 60, so the upper layer now spans x 160 to 360. That puts
        // 340 on yellow, while 130 lies left of it and shows the green lower layer.
        touch(MotionEvent.ACTION_MOVE, 230, 200);
        touch(MotionEvent.ACTION_MOVE, 260, 200);
        touch(MotionEvent.ACTION_UP, 260, 200);
        assertEquals(Color.YELLOW, pixel(340, 200));
        assertEquals(Color.GREEN, pixel(130, 200));

        // a tap on the lower layer's corner passes through the upper one and selects the lower one, not deletes it
        tap(100, 100);
        // Both layers remain: the tap selected the lower layer instead of deleting anything.
        assertEquals(2, container.getChildCount());
        assertSame(lower, activeLayer);
        assertEquals(Color.RED, pixel(100, 100));
        // The upper layer's top-left corner is now at (160,100). Since it is no longer selected,
        // (161,101) shows its yellow picture instead of a red handle.
        assertEquals(Color.YELLOW, pixel(161, 101));
        // now that corner is the delete handle
        tap(100, 100);
        // The second tap hits the delete handle, and onDeleteClick takes lower out of both the
        // list and the container.
        assertEquals(1, container.getChildCount());
        assertSame(upper, container.getChildAt(0));

        // a touch beside every layer is left to the photo below
        assertFalse(upper.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0)));
    }

    @Test
    public void colourHandleOpensTheDialogWhoseBarsAndPickerTintTheLayer() {
        StickerView layer = addLayer(Color.WHITE);
        // (300,100) is the top-right corner of the selected layer; the tap there goes through
        // onColorEdit and opens the dialog.
        tap(300, 100);
        assertSame(colorDialog, ShadowDialog.getLatestDialog());
        List<SeekBar> bars = find(colorDialog.getWindow().getDecorView(), SeekBar.class);
        // Four bars; the last one, alpha, starts at 255 because the layer has never been tinted.
        assertEquals(4, bars.size());
        assertEquals(255, bars.get(3).getProgress());

        // Per the assertions below, bar 2 drives blue and bar 3 alpha, while red and green keep
        // their starting values.
        bars.get(2).setProgress(255);
        bars.get(3).setProgress(128);
        // The st_54 button applies the bars through callback.onLayerResult and closes the dialog.
        click(colorDialog, R.string.st_54);
        assertFalse(colorDialog.isShowing());
        int tinted = pixel(200, 200);
        // A delta of 2 allows for rounding: a white picture tinted to blue at alpha 128 reads back
        // as roughly alpha 128, red 0, blue 255.
        assertEquals(128, Color.alpha(tinted), 2);
        assertEquals(0, Color.red(tinted), 2);
        assertEquals(255, Color.blue(tinted), 2);
        assertEquals(128, layer.getLayerAlpha());
        assertEquals("the next edit starts from the picture as it was given", Color.WHITE, layer.getBitmap().getPixel(50, 50));

        // the colour button opens the editor's picker; its choice sets the bars
        tap(300, 100);
        // The st_157 button calls onColorPickRequested, which opens the picker dialog on top of
        // the colour dialog.
        click(colorDialog, R.string.st_157);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ColorWheel wheel = find(picker.getWindow().getDecorView(), ColorWheel.class).get(0);
        // The wheel must already be laid out, or the touch coordinates below would fall outside
        // it.
        assertTrue(wheel.getWidth() > 0);
        // Touches the right edge of the wheel at half its height, which the next assertion expects
        // to report pure red.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.getWidth() - 1, wheel.getHeight() / 2f, 0));
        assertEquals(List.of(Color.RED), pickedColors);
        // The positive button runs the lambda that dismisses the picker and passes red to
        // colorDialog.setColor.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(picker.isShowing());
        // Applying again gives red 255 and blue 0 from the picked colour, while alpha keeps the
        // 128 set earlier, so the picked colour's alpha does not reach the alpha bar.
        click(colorDialog, R.string.st_54);
        assertEquals(255, layer.getLayerRed());
        assertEquals(0, layer.getLayerBlue());
        assertEquals(128, layer.getLayerAlpha());
    }
}
