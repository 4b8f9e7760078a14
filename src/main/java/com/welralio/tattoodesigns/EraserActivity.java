/*
 * Uses the crop screen's open, load and save helpers and differs only in its view. EraserView
 * draws the picture through PictureView's fit and cuts transparent strokes into a mutable copy
 * through a Canvas bound to that copy. Done returns the edited copy, saved as a PNG so the cleared
 * pixels stay transparent.
 */
package com.welralio.tattoodesigns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Erases parts of the picture given as image_uri: a finger stroke makes the pixels under it
 * transparent. Done saves the result as a PNG and returns its path as erase_path, with image_uri
 * as image_path. Back returns nothing.
 */
public class EraserActivity extends LocalBaseActivity {

    private String imageUri;
    private EraserView eraserView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageUri = CropActivity.openWithImage(this, R.layout.activity_eraser);
        if (imageUri == null) {
            return;
        }
        eraserView = findViewById(R.id.eraser_view);
        // Until the picture loads, getBitmap returns null and Done does nothing.
        findViewById(R.id.eraser_done).setOnClickListener(v -> CropActivity.returnPicture(this, eraserView.getBitmap(), "erase_path", imageUri));
        CropActivity.loadPicture(this, imageUri, eraserView::setBitmap);
    }

    /**
     * The picture; strokes are cleared from a copy of it with a round brush.
     */
    public static class EraserView extends CropActivity.PictureView {
        /**
         * CLEAR mode writes transparent pixels wherever the paint touches instead of painting a
         * colour; the round cap and join make each stroke a smooth band.
         */
        private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The brush width in screen pixels, 24 dp.
         */
        private final float brushSize;
        /**
         * Bound to the copy that is shown, so each stroke changes the displayed picture directly.
         */
        private Canvas bitmapCanvas;
        private float lastX;
        private float lastY;

        public EraserView(Context context, AttributeSet attrs) {
            super(context, attrs);
            brushSize = 24 * getResources().getDisplayMetrics().density;
            erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            erasePaint.setStyle(Paint.Style.STROKE);
            erasePaint.setStrokeCap(Paint.Cap.ROUND);
            erasePaint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void setBitmap(Bitmap source) {
            // The ARGB_8888 mutable copy can be drawn on and can hold transparency, whatever form
            // the loaded bitmap had.
            Bitmap copy = source.copy(Bitmap.Config.ARGB_8888, true);
            // Marks the copy as having an alpha channel, so cleared pixels show as holes when it
            // is drawn and saved.
            copy.setHasAlpha(true);
            bitmapCanvas = new Canvas(copy);
            super.setBitmap(copy);
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (bitmap == null || image.isEmpty()) {
                return false;
            }
            // The finger in the picture's pixels; the brush keeps its size on the screen.
            float x = (event.getX() - image.left) / scale;
            float y = (event.getY() - image.top) / scale;
            // The stroke width is converted to picture pixels; for example, at scale 0.5 a
            // 48-pixel brush becomes 96 picture pixels wide, which is 48 on screen.
            erasePaint.setStrokeWidth(brushSize / scale);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // With a round cap, a single point makes a dot one brush wide, so a tap also
                // erases.
                bitmapCanvas.drawPoint(x, y, erasePaint);
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Joining the last point to the current one means fast moves leave no gaps.
                bitmapCanvas.drawLine(lastX, lastY, x, y, erasePaint);
            }
            // Stored in picture pixels, like x and y.
            lastX = x;
            lastY = y;
            invalidate();
            return true;
        }
    }
}
