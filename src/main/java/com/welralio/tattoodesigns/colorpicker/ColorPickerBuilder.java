/*
 * The fluent setters only record options. build creates a ColorWheel from the shape, density and
 * initial colour, puts it in an AlertDialog, and adds each button only if a listener for it was
 * given. The positive callback reads the wheel's selection at click time, so it reports the last
 * colour touched, or the initial colour if none was touched. Changes made through the setters
 * after build do not reach a dialog that already exists.
 */
package com.welralio.tattoodesigns.colorpicker;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.welralio.tattoodesigns.colorwheel.ColorWheel;
import com.welralio.tattoodesigns.pickerview.PickerStyle;

/**
 * Builds the colour picker dialog: a title, a {@link ColorWheel} and two buttons. The positive button hands on
 * the selected colour.
 */
public class ColorPickerBuilder {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public interface ColorPickerClickListener {
        void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
    }

    private final Context context;
    /**
     * 0 means no title: build calls setTitle only for a non-zero resource id.
     */
    private int title;
    /**
     * If left at 0, the wheel's marker sits at the centre, because that colour has no saturation.
     */
    private int initialColor;
    private PickerStyle.Shape shape = PickerStyle.Shape.CIRCLE;
    /**
     * The ring count; ColorWheel raises anything below 2 to 2.
     */
    private int density = 8;
    private OnColorSelectedListener colorSelectedListener;
    /**
     * Used only when a positive listener is also set.
     */
    private int positiveText;
    private ColorPickerClickListener positiveListener;
    private int negativeText;
    private DialogInterface.OnClickListener negativeListener;

    private ColorPickerBuilder(Context context) {
        this.context = context;
    }

    public static ColorPickerBuilder with(Context context) {
        return new ColorPickerBuilder(context);
    }

    public ColorPickerBuilder setTitle(int title) {
        this.title = title;
        return this;
    }

    public ColorPickerBuilder initialColor(int initialColor) {
        this.initialColor = initialColor;
        return this;
    }

    public ColorPickerBuilder wheelType(PickerStyle.Shape shape) {
        this.shape = shape;
        return this;
    }

    /**
     * The number of rings of samples.
     */
    public ColorPickerBuilder density(int density) {
        this.density = density;
        return this;
    }

    /**
     * Told of each colour touched, before any button.
     */
    public ColorPickerBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.colorSelectedListener = listener;
        return this;
    }

    public ColorPickerBuilder setPositiveButton(int text, ColorPickerClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    public ColorPickerBuilder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        return this;
    }

    public AlertDialog build() {
        ColorWheel wheel = new ColorWheel(context, shape, density, initialColor);
        wheel.setOnColorSelectedListener(colorSelectedListener);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(wheel);
        if (title != 0) {
            builder.setTitle(title);
        }
        if (positiveListener != null) {
            // The wheel is read when the button is clicked, not when the dialog is built;
            // allColors always holds exactly that one colour.
            builder.setPositiveButton(positiveText, (dialog, which) -> positiveListener.onClick(dialog,
                    wheel.getSelectedColor(), new Integer[]{wheel.getSelectedColor()}));
        }
        // Without a negative listener there is no negative button, even if its text was set.
        if (negativeListener != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        return builder.create();
    }
}
