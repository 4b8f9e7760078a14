/*
 * On every event, maps the pointers through the view's current matrix into parent coordinates,
 * then measures the distance and angle between the first two fingers. A move compares these with
 * the values saved from the previous event. The span ratio multiplies the scale, kept between 0.2
 * and 10. The angle difference adds to the rotation, and a single finger's displacement adds to
 * the translation. Any up or cancel sets restart, so the first move afterwards only records
 * positions and the view does not jump when the finger count changes.
 */
package com.android.multitouch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves a view with one finger, and scales and rotates it with two. Each change is added to the
 * view's own translation, scale and rotation, so other code may set those too.
 */
public class MultiTouchListener implements View.OnTouchListener {

    /**
     * Limits for the scale, which is always applied equally to X and Y.
     */
    private static final float MIN_SCALE = 0.2f;
    private static final float MAX_SCALE = 10f;

    /**
     * May be null, in which case events are handled without any notice.
     */
    private final TouchCallback callback;
    private boolean rotateEnabled = true;
    private boolean translateEnabled = true;
    private boolean scaleEnabled = true;
    private float lastX;
    private float lastY;
    private float lastSpan;
    private float lastAngle;
    /**
     * True until a down or move has recorded positions; a move made while it is true only records
     * them.
     */
    private boolean restart = true;

    public MultiTouchListener(TouchCallback callback) {
        this.callback = callback;
    }

    public void setRotateEnabled(boolean enabled) {
        rotateEnabled = enabled;
    }

    public void setTranslateEnabled(boolean enabled) {
        translateEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (callback != null) {
            callback.onTouchEvent(view, event);
        }
        // The fingers in the parent's coordinates, which do not move with the view itself.
        float[] points = new float[event.getPointerCount() * 2];
        for (int i = 0; i < event.getPointerCount(); i++) {
            points[i * 2] = event.getX(i);
            points[i * 2 + 1] = event.getY(i);
        }
        // The matrix includes the view's own translation, scale and rotation. Without mapping
        // through it, every change to the view would shift the measured touch coordinates and feed
        // back into the next delta.
        view.getMatrix().mapPoints(points);
        // Only the first two pointers are used; a third finger is ignored.
        boolean twoFingers = points.length >= 4;
        float span = twoFingers ? (float) Math.hypot(points[2] - points[0], points[3] - points[1]) : 0;
        float angle = twoFingers ? (float) Math.toDegrees(Math.atan2(points[3] - points[1], points[2] - points[0])) : 0;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (restart) {
                    break;
                } else if (twoFingers) {
                    // lastSpan is zero when the previous event had one finger, which skips scaling
                    // instead of dividing by zero.
                    if (scaleEnabled && lastSpan > 0) {
                        // The ratio is applied to the current scale; for example, scale 2 with the
                        // span going from 100 to 150 gives 3, and a result of 12 is held at 10.
                        float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, view.getScaleX() * span / lastSpan));
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                    }
                    if (rotateEnabled) {
                        // The change in the line's angle between the fingers is added to whatever
                        // rotation the view already has.
                        view.setRotation(view.getRotation() + angle - lastAngle);
                    }
                } else if (translateEnabled) {
                    view.setTranslationX(view.getTranslationX() + points[0] - lastX);
                    view.setTranslationY(view.getTranslationY() + points[1] - lastY);
                }
                break;
            // Down and pointer down fall through to the recording below, so the next move has a
            // base to measure from.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            default:
                // A finger went up: the gesture starts again at the next move.
                restart = true;
                // Returns without recording, so the stale values are never used: the next down or
                // pointer down records fresh ones first.
                return true;
        }
        // Where the fingers are now, in the parent, for the next move.
        restart = false;
        lastX = points[0];
        lastY = points[1];
        lastSpan = span;
        lastAngle = angle;
        return true;
    }
}
