/*
 * Builds its whole layout in code: a preview, four bars and a row of three buttons. Any change to
 * a bar, whether from a touch or from setColor, calls refresh(), which only sets a filter and an
 * alpha on the preview and leaves the source bitmap alone. OK renders a new bitmap with that same
 * filter and alpha, and passes it to the callback with the bar values and the isUpdate and
 * position it was given. The editor can call setColor at any time between construction and OK to
 * load a picked colour.
 */
package com.welralio.tattoodesigns.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.welralio.tattoodesigns.R;

/**
 * Colours a layer: a preview of the picture, four bars for red, green, blue and alpha (0-255), a button that asks
 * the editor for its colour picker, Cancel and OK. The picture keeps its shape and takes the colour; OK hands the
 * coloured copy to the callback.
 */
public class LayerColorDialog extends Dialog {
    /**
     * The uncoloured source; it is never changed, and both the preview and colouredBitmap() are
     * derived from it.
     */
    private final Bitmap bitmap;
    private final boolean isUpdate;
    private final int position;
    private final LayerDialogCallback callback;
    private final ImageView preview;
    /**
     * Index order is red, green, blue, alpha throughout; refresh, setColor and the OK handler all
     * depend on it.
     */
    private final SeekBar[] bars = new SeekBar[4];

    public LayerColorDialog(Activity activity, Bitmap bitmap, boolean isUpdate, int position, int red, int green, int blue, int alpha, LayerDialogCallback callback) {
        super(activity);
        this.bitmap = bitmap;
        this.isUpdate = isUpdate;
        this.position = position;
        this.callback = callback;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp in pixels: at density 2 this is 32 px, which caps the preview at 12 × 32 = 384 px
        // high.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        preview = new ImageView(activity);
        preview.setAdjustViewBounds(true);
        preview.setMaxHeight(padding * 12);
        preview.setImageBitmap(bitmap);
        content.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // SeekBar clamps progress to 0..max, so values outside 0-255 start at the nearest end.
        int[] values = {red, green, blue, alpha};
        int[] tints = {Color.RED, Color.GREEN, Color.BLUE, Color.GRAY};
        for (int i = 0; i < bars.length; i++) {
            bars[i] = new SeekBar(activity);
            bars[i].setMax(255);
            bars[i].setProgress(values[i]);
            bars[i].setProgressTintList(ColorStateList.valueOf(tints[i]));
            bars[i].setThumbTintList(ColorStateList.valueOf(tints[i]));
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Runs for programmatic changes too (fromUser is false then), so setColor's
                    // setProgress calls also repaint the preview.
                    refresh();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            content.addView(bars[i]);
        }

        LinearLayout buttons = new LinearLayout(activity);
        content.addView(buttons);
        // Each button gets an equal share of the row's width (weight 1 with width 0 in addButton).
        addButton(buttons, R.string.st_157).setOnClickListener(v -> callback.onColorPickRequested());
        addButton(buttons, R.string.st_12).setOnClickListener(v -> dismiss());
        addButton(buttons, R.string.st_54).setOnClickListener(v -> {
            // Reads the bars at the moment of the click, so a colour loaded by setColor just
            // before OK is the one returned.
            callback.onLayerResult(colouredBitmap(), isUpdate, position, bars[0].getProgress(), bars[1].getProgress(),
                    bars[2].getProgress(), bars[3].getProgress());
            dismiss();
        });
        setContentView(content);
        // Applies the starting colour once, because setProgress in the loop ran before the preview
        // filter existed.
        refresh();
    }

    private Button addButton(LinearLayout buttons, int text) {
        Button button = new Button(getContext());
        button.setText(text);
        buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    /**
     * Sets the red, green and blue bars to a picked colour; the alpha bar stays.
     */
    public void setColor(int color) {
        bars[0].setProgress(Color.red(color));
        bars[1].setProgress(Color.green(color));
        bars[2].setProgress(Color.blue(color));
        refresh();
    }

    private void refresh() {
        // SRC_IN keeps each pixel's own alpha and replaces its colour with the chosen one: a
        // transparent pixel stays transparent, and an opaque black one becomes exactly rgb(r, g,
        // b).
        preview.setColorFilter(new PorterDuffColorFilter(Color.rgb(bars[0].getProgress(), bars[1].getProgress(),
                bars[2].getProgress()), PorterDuff.Mode.SRC_IN));
        // The alpha bar fades the whole preview; it does not change the shape kept by SRC_IN.
        preview.setImageAlpha(bars[3].getProgress());
    }

    private Bitmap colouredBitmap() {
        // Same size as the source, so a StickerView can draw this copy with the matrix it uses for
        // the original.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(Color.rgb(bars[0].getProgress(), bars[1].getProgress(),
                bars[2].getProgress()), PorterDuff.Mode.SRC_IN));
        // Paint alpha multiplies each pixel's alpha: at 128, an opaque pixel comes out about half
        // transparent.
        paint.setAlpha(bars[3].getProgress());
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }
}
