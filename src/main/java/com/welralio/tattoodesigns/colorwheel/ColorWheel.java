/*
 * Draws a square view of sample rings spaced by radius/(density-1), then a black marker placed by
 * the selected colour's hue and saturation. onTouchEvent maps a touch to the nearest ring and
 * sample, stores that colour, tells the listener and redraws. selectedColor is the only changing
 * state; it starts at the initial colour and is the value getSelectedColor returns.
 */
package com.welralio.tattoodesigns.colorwheel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.welralio.tattoodesigns.colorpicker.ColorPickerBuilder;
import com.welralio.tattoodesigns.pickerview.PickerStyle;

/**
 * The wheel of the colour picker: rings of colour samples, the hue going round and the saturation growing from
 * white in the middle to the full colour at the rim. A touch selects the nearest sample.
 */
public class ColorWheel extends View {
    private final PickerStyle.Shape shape;
    private final int density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selectedColor;
    private ColorPickerBuilder.OnColorSelectedListener listener;

    public ColorWheel(Context context, PickerStyle.Shape shape, int density, int initialColor) {
        super(context);
        this.shape = shape;
        // At least 2 rings, because the step and the saturation both divide by density - 1; a
        // density of 1 would divide by zero.
        this.density = Math.max(2, density);
        this.selectedColor = initialColor;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setOnColorSelectedListener(ColorPickerBuilder.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A preferred size of 280 dp converted to pixels: at a display density of 2.0 this is 560
        // px.
        int size = (int) (280 * getResources().getDisplayMetrics().density);
        // resolveSize respects the parent's limits on each axis, and taking the smaller value
        // keeps the view square.
        int side = Math.min(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
        setMeasuredDimension(side, side);
    }

    private float radius() {
        // Uses 90% of half the shorter side, leaving room for the outer dots inside the view.
        return Math.min(getWidth(), getHeight()) / 2f * 0.9f;
    }

    private static int samples(int ring) {
        // Ring 0 is the single white centre, and ring n holds 6n samples. With density 8 that
        // gives 1 + 6·(1+…+7) = 169 samples.
        return ring == 0 ? 1 : ring * 6;
    }

    private static int color(float hue, float saturation) {
        return Color.HSVToColor(new float[]{hue, saturation, 1f});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // step is the distance between rings, so the last ring lies exactly at radius().
        float cx = getWidth() / 2f, cy = getHeight() / 2f, step = radius() / (density - 1);
        paint.setStyle(Paint.Style.FILL);
        for (int ring = 0; ring < density; ring++) {
            // Saturation rises linearly from 0 (white) at the centre to 1 at the rim. With density
            // 8, ring 3 has 3/7 ≈ 0.43.
            float saturation = ring / (float) (density - 1);
            // With FLOWER, dots grow from 0.25·step at the centre to 0.6·step at the rim;
            // otherwise every dot is 0.4·step.
            float dot = shape == PickerStyle.Shape.FLOWER ? step * (0.25f + 0.35f * saturation) : step * 0.4f;
            for (int i = 0; i < samples(ring); i++) {
                // Samples are evenly spaced, and sample 0 sits to the right of the centre. Canvas
                // y grows downward, so hue increases clockwise.
                float hue = i * 360f / samples(ring);
                paint.setColor(color(hue, saturation));
                double a = Math.toRadians(hue);
                canvas.drawCircle(cx + (float) (ring * step * Math.cos(a)), cy + (float) (ring * step * Math.sin(a)), dot, paint);
            }
        }
        // a ring around the place of the selected colour
        float[] hsv = new float[3];
        Color.colorToHSV(selectedColor, hsv);
        double a = Math.toRadians(hsv[0]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(step * 0.1f);
        paint.setColor(Color.BLACK);
        // The marker's distance is saturation × radius, so it lands on a sample only for colours
        // chosen on the wheel; the colour's brightness is not used.
        canvas.drawCircle(cx + (float) (hsv[1] * radius() * Math.cos(a)), cy + (float) (hsv[1] * radius() * Math.sin(a)), step * 0.5f, paint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        // The distance is capped at the radius and then rounded to the nearest ring. Example:
        // density 8, radius 252 px, touch 100 px from the centre gives 100/252·7 ≈ 2.78, so ring
        // 3.
        int ring = Math.round(Math.min(1f, (float) Math.hypot(dx, dy) / radius()) * (density - 1));
        // atan2 gives angles from -180 to 180 with y pointing down; the next line shifts negative
        // angles into 0–360.
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        float step = 360f / samples(ring);
        // Snaps to the nearest sample of that ring. On ring 3 (18 samples, 20° apart), 349° rounds
        // to 17·20 = 340°, while 355° rounds to 360°, which the % 360 folds back to 0. Ring 0 has
        // a 360° step, so it always yields hue 0 with saturation 0, which is white.
        hue = (Math.round((hue < 0 ? hue + 360 : hue) / step) * step) % 360;
        // Brightness is always 1, so only full-brightness colours can be chosen.
        selectedColor = color(hue, ring / (float) (density - 1));
        if (listener != null) {
            listener.onColorSelected(selectedColor);
        }
        invalidate();
        // Consuming every event, including the initial down, means move events keep arriving, so
        // dragging keeps updating the selection.
        return true;
    }
}
