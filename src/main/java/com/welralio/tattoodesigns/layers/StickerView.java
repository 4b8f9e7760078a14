/*
 * A single Matrix maps picture coordinates to view coordinates. place() sets it once to fit the
 * picture into half the view, centred, and after that gestures only post translations, scales and
 * rotations onto it. onDraw uses the same matrix to draw the picture and the frame corners, and
 * the hit tests use its inverse to turn a touch back into picture coordinates. A picture set
 * before the view has a size is placed later, in onSizeChanged or on the first touch. The listener
 * is told about handle presses and selections, but it decides itself which layer is in edit mode.
 */
package com.welralio.tattoodesigns.layers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * One layer of the editor (a sticker, tattoo or text picture) over the photo. A touch on the picture selects it
 * and drags it; while it is in edit mode a frame with three handles is drawn: delete (top left), colour (top
 * right) and rotate/scale (bottom right). Two fingers scale and rotate too. Touches outside the picture and its
 * handles are not taken, so they reach the layers below and the photo.
 */
public class StickerView extends View {

    /**
     * What the editor is told about this layer.
     */
    public interface OperationListener {
        /**
         * Called on a down on the delete handle; the view itself stays as it is, so removing it is
         * left to the listener.
         */
        void onDeleteClick();

        /**
         * Called only when the picture of a layer that is not in edit mode is touched; this view
         * does not set inEdit itself.
         */
        void onEdit(StickerView layer);

        /**
         * Called on every down on the picture, before onEdit.
         */
        void onTop(StickerView layer);

        /**
         * Called on a down on the colour handle, which is drawn in the layer's current colour.
         */
        void onColorEdit(StickerView layer);
    }

    /**
     * DRAG is one finger moving the picture, HANDLE is the bottom-right handle scaling and
     * rotating, and PINCH is two fingers doing the same.
     */
    private static final int NONE = 0, DRAG = 1, HANDLE = 2, PINCH = 3;

    private final Matrix matrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 14 dp in pixels; the hit area of a handle is 1.5 times this radius.
     */
    private final float handleRadius;
    private Bitmap bitmap;
    /**
     * The bitmap onDraw paints; it is the plain picture until updateLayer gives it a coloured
     * copy.
     */
    private Bitmap shownBitmap;
    private OperationListener operationListener;
    private boolean inEdit;
    /**
     * Stays true after the first fit, so later size changes do not undo the user's moves;
     * setBitmap resets it.
     */
    private boolean placed;
    private int mode = NONE;
    private float lastX, lastY, lastDistance, lastAngle;
    /**
     * Defaults to opaque black; these values colour the handle and are read back by the editor.
     */
    private int layerRed = 0, layerGreen = 0, layerBlue = 0, layerAlpha = 255;

    public StickerView(Context context) {
        super(context);
        handleRadius = 14 * context.getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        framePaint.setColor(Color.WHITE);
    }

    /**
     * The picture of the layer; it is centred at half the view's size once the view has one.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.shownBitmap = bitmap;
        // A new picture is fitted again from scratch, which discards the previous position, scale
        // and rotation.
        placed = false;
        place();
        invalidate();
    }

    /**
     * The picture as it was given, without the colour of {@link #updateLayer}.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setOperationListener(OperationListener operationListener) {
        this.operationListener = operationListener;
    }

    /**
     * Shows or hides the frame and handles.
     */
    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    /**
     * Shows a coloured copy of the picture and keeps the colour it was made with.
     */
    public void updateLayer(Bitmap bitmap, int red, int green, int blue, int alpha) {
        shownBitmap = bitmap;
        layerRed = red;
        layerGreen = green;
        layerBlue = blue;
        layerAlpha = alpha;
        invalidate();
    }

    public int getLayerRed() {
        return layerRed;
    }

    public int getLayerGreen() {
        return layerGreen;
    }

    public int getLayerBlue() {
        return layerBlue;
    }

    public int getLayerAlpha() {
        return layerAlpha;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        place();
    }

    private void place() {
        if (placed || bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Fits into half the view: for a 1000×800 view and a 400×200 picture, scale = min(500/400,
        // 400/200) = 1.25, so the picture is drawn at 500×250.
        float scale = Math.min(getWidth() / 2f / bitmap.getWidth(), getHeight() / 2f / bitmap.getHeight());
        matrix.setScale(scale, scale);
        // Centres the picture: in that example the offset is ((1000−500)/2, (800−250)/2) = (250,
        // 275).
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f, (getHeight() - bitmap.getHeight() * scale) / 2f);
        placed = true;
    }

    /**
     * The corners of the picture on the view: top left, top right, bottom right, bottom left (x, y pairs).
     */
    private float[] corners() {
        float[] points = {0, 0, bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), 0, bitmap.getHeight()};
        matrix.mapPoints(points);
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        // The coloured copy has the size of the picture, so one matrix serves both.
        canvas.drawBitmap(shownBitmap, matrix, bitmapPaint);
        if (!inEdit) {
            return;
        }
        float[] c = corners();
        // Draws the four edges; the modulo wraps the last one, so i = 6 joins bottom left (c[6],
        // c[7]) back to top left (c[0], c[1]).
        for (int i = 0; i < 8; i += 2) {
            canvas.drawLine(c[i], c[i + 1], c[(i + 2) % 8], c[(i + 3) % 8], framePaint);
        }
        drawHandle(canvas, c[0], c[1], Color.RED);
        drawHandle(canvas, c[2], c[3], Color.rgb(layerRed, layerGreen, layerBlue));
        drawHandle(canvas, c[4], c[5], Color.BLUE);
    }

    private void drawHandle(Canvas canvas, float x, float y, int color) {
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setColor(color);
        canvas.drawCircle(x, y, handleRadius, handlePaint);
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, handleRadius, handlePaint);
    }

    private boolean onHandle(float[] c, int corner, float x, float y) {
        return Math.hypot(x - c[corner * 2], y - c[corner * 2 + 1]) <= handleRadius * 1.5f;
    }

    private boolean onPicture(float x, float y) {
        // The inverse maps the touch into picture pixels; a matrix that cannot be inverted (scaled
        // to zero) counts as a miss.
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= bitmap.getWidth() && point[1] <= bitmap.getHeight();
    }

    private float[] centre() {
        float[] point = {bitmap.getWidth() / 2f, bitmap.getHeight() / 2f};
        matrix.mapPoints(point);
        return point;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        // A no-op once the picture has been placed; it covers a touch that arrives before
        // onSizeChanged has placed it.
        place();
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] c = corners();
                // Handles are tested before the picture and in the order delete, colour, rotate,
                // so a handle that overlaps the picture or another handle wins.
                if (inEdit && onHandle(c, 0, x, y)) {
                    mode = NONE;
                    if (operationListener != null) {
                        operationListener.onDeleteClick();
                    }
                    return true;
                }
                if (inEdit && onHandle(c, 1, x, y)) {
                    mode = NONE;
                    if (operationListener != null) {
                        operationListener.onColorEdit(this);
                    }
                    return true;
                }
                if (inEdit && onHandle(c, 2, x, y)) {
                    mode = HANDLE;
                    float[] centre = centre();
                    // The distance and angle from the centre to the finger are the base that
                    // turn() compares each move against.
                    lastDistance = (float) Math.hypot(x - centre[0], y - centre[1]);
                    lastAngle = angle(centre[0], centre[1], x, y);
                    return true;
                }
                if (!onPicture(x, y)) {
                    // Returning false on a down means this view gets none of the gesture's later
                    // events, so the touch goes to the views below.
                    return false;
                }
                mode = DRAG;
                lastX = x;
                lastY = y;
                if (operationListener != null) {
                    operationListener.onTop(this);
                    if (!inEdit) {
                        operationListener.onEdit(this);
                    }
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Starts a pinch only when the first finger began a gesture on this layer; a third
                // finger leaves the mode unchanged.
                if (mode != NONE && event.getPointerCount() == 2) {
                    mode = PINCH;
                    lastDistance = distance(event);
                    lastAngle = angle(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    matrix.postTranslate(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                } else if (mode == HANDLE) {
                    float[] centre = centre();
                    turn((float) Math.hypot(x - centre[0], y - centre[1]), angle(centre[0], centre[1], x, y), centre);
                } else if (mode == PINCH && event.getPointerCount() >= 2) {
                    // The two fingers set the scale and the angle, but the pivot is the picture's
                    // centre, not the point between the fingers.
                    turn(distance(event), angle(event.getX(0), event.getY(0), event.getX(1), event.getY(1)), centre());
                }
                invalidate();
                return mode != NONE;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger that stays drags on from where it is
                mode = DRAG;
                // With two pointers, lifting index 0 leaves index 1, and vice versa; restarting
                // lastX and lastY there keeps the next move from jumping by the gap between the
                // fingers.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                return true;
            default:
                return mode != NONE;
        }
    }

    /**
     * Scales by the change of distance and rotates by the change of angle, about the picture's centre.
     */
    private void turn(float distance, float angle, float[] centre) {
        // Skips scaling when either distance is zero (a finger exactly on the centre), which would
        // divide by zero or collapse the matrix; rotation still applies.
        if (lastDistance > 0 && distance > 0) {
            float scale = distance / lastDistance;
            matrix.postScale(scale, scale, centre[0], centre[1]);
        }
        // A move from 10° to 40° rotates by 30°; crossing ±180°, from 179° to −179°, gives −358°,
        // which is the same turn as +2°.
        matrix.postRotate(angle - lastAngle, centre[0], centre[1]);
        lastDistance = distance;
        lastAngle = angle;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static float angle(float x0, float y0, float x1, float y1) {
        // Degrees in −180..180 from the first point to the second; with the screen's y axis
        // pointing down, positive angles turn clockwise.
        return (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
    }
}
