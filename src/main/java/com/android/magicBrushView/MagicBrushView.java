/*
 * Records each stamp as a bitmap plus its top-left corner, and repaints all stamps on every draw.
 * A touch down places one stamp. Each move then adds evenly spaced stamps from the last stamp
 * toward the finger, cycling through the brush's images. apply marks a boundary in the stamp list
 * and reset drops everything after it, so the pair acts as a one-level undo.
 */
package com.android.magicBrushView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The editor's magic brush canvas. While drawing is unlocked and a brush is chosen, a finger stroke stamps the
 * brush's images along its path. It lies over the photo and its layers, so a saved picture carries the strokes.
 */
public class MagicBrushView extends View {

    /**
     * While true, as at the start, touches pass through to the layers and the photo below.
     */
    public boolean drawingLocked = true;
    /**
     * Null until setMagicBrushRes is called; touches are ignored while it is null or has no
     * images.
     */
    private MagicBrushRes brushRes;
    /**
     * Every stamp in drawing order, with applied stamps first; onDraw paints them all.
     */
    private final ArrayList<Stamp> stamps = new ArrayList<>();
    /**
     * How many of the stamps the last apply kept.
     */
    private int appliedCount;
    /**
     * Keeps counting across strokes, so a multi-image brush continues its cycle where the last
     * stroke stopped; choosing a brush resets it to zero.
     */
    private int frameIndex;
    /**
     * The centre of the last stamp, not the last touch point, so distance left over from one move
     * event carries into the next.
     */
    private float lastX;
    private float lastY;

    public MagicBrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMagicBrushRes(MagicBrushRes brushRes) {
        this.brushRes = brushRes;
        // A new brush starts its cycle at its first image.
        frameIndex = 0;
    }

    /**
     * Removes the strokes drawn since the last apply.
     */
    public void reset() {
        // subList covers the positions from appliedCount to the end, and clearing that view
        // removes those stamps from the backing list.
        stamps.subList(appliedCount, stamps.size()).clear();
        invalidate();
    }

    /**
     * Keeps the strokes drawn so far: a later reset no longer removes them.
     */
    public void apply() {
        appliedCount = stamps.size();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for the down event means this view gets none of that gesture's later
        // events, so they reach the views below.
        if (drawingLocked || brushRes == null || brushRes.frames.isEmpty()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            stamp(x, y);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Stamps follow the finger 0.8 image widths apart, however far apart the move events are.
            float spacing = Math.max(1f, 0.8f * nextFrame().getWidth());
            double distance;
            // Each pass steps exactly one spacing along the line toward the finger and moves lastX
            // and lastY there. For example, spacing 40 and a finger 100 away give stamps at 40 and
            // 80, leaving 20 for the next move. The floor of 1 keeps the loop finite for a
            // zero-width image.
            while ((distance = Math.hypot(x - lastX, y - lastY)) >= spacing) {
                stamp((float) (lastX + (x - lastX) * spacing / distance), (float) (lastY + (y - lastY) * spacing / distance));
            }
        }
        return true;
    }

    private Bitmap nextFrame() {
        // The modulo wraps the ever-growing counter onto the image list; for example, the 5th
        // stamp of a 3-image brush uses image 1.
        return brushRes.frames.get(frameIndex % brushRes.frames.size());
    }

    private void stamp(float x, float y) {
        Bitmap frame = nextFrame();
        frameIndex++;
        // The top-left corner is stored so that the image is centred on the touch point.
        stamps.add(new Stamp(frame, x - frame.getWidth() / 2f, y - frame.getHeight() / 2f));
        lastX = x;
        lastY = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Stamps are painted in insertion order, so later stamps cover earlier ones.
        for (Stamp stamp : stamps) {
            canvas.drawBitmap(stamp.bitmap, stamp.left, stamp.top, null);
        }
    }

    /**
     * A placed image with fixed position; the bitmap is the brush's own object, passed in without
     * a copy.
     */
    private static class Stamp {
        final Bitmap bitmap;
        final float left;
        final float top;

        Stamp(Bitmap bitmap, float left, float top) {
            this.bitmap = bitmap;
            this.left = left;
            this.top = top;
        }
    }
}
