/*
 * Loads the picture through the image loader and shows it fitted in CropView. On Done, it cuts the
 * rectangle out of the loaded bitmap and writes it to a cache file, whose path goes back as the
 * result. The static helpers openWithImage, loadPicture and returnPicture are shared with the
 * eraser screen, which calls them in the same order: open, attach Done, then load. CropView keeps
 * its rectangle in bitmap pixels and converts to and from the screen with PictureView's offset and
 * scale, so touch handling and drawing both pass through that one mapping.
 */
package com.welralio.tattoodesigns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.util.Consumer;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.welralio.tattoodesigns.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Crops the picture given as image_uri (a file path or a web address). The rectangle over the
 * picture moves when dragged inside and resizes by its corners; Done saves the part inside it as
 * a PNG and returns its path as crop_path, with image_uri as image_path. Back returns nothing.
 */
public class CropActivity extends LocalBaseActivity {

    /**
     * The picture address from the intent, also passed back unchanged as image_path.
     */
    private String imageUri;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageUri = openWithImage(this, R.layout.activity_crop);
        // On null the screen is already finishing, and the early return skips setting up views for
        // it.
        if (imageUri == null) {
            return;
        }
        cropView = findViewById(R.id.crop_view);
        // If Done is pressed before the picture has loaded, getCroppedBitmap returns null and
        // returnPicture does nothing, so the screen stays open.
        findViewById(R.id.crop_done).setOnClickListener(v -> returnPicture(this, cropView.getCroppedBitmap(), "crop_path", imageUri));
        // setBitmap resets the rectangle to cover the whole loaded picture.
        loadPicture(this, imageUri, cropView::setBitmap);
    }

    /**
     * The start that the crop, eraser and share screens have in common: their layout without the
     * action bar, and the picture they were given as image_uri; without one the screen closes and
     * this returns null.
     */
    static String openWithImage(LocalBaseActivity activity, int layout) {
        activity.setContentView(layout);
        // Registers the screen as its own activity, which getActivity then returns.
        activity.setupActivity(activity);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().hide();
        }
        String imageUri = activity.getIntent().getStringExtra("image_uri");
        // An empty string counts as missing, the same as having no extra at all.
        if (imageUri == null || imageUri.length() == 0) {
            activity.finish();
            return null;
        }
        return imageUri;
    }

    /**
     * Loads a file path or any address the image loader knows; when it fails, says so and closes
     * the screen.
     */
    static void loadPicture(Activity activity, String path, Consumer<Bitmap> onLoaded) {
        String uri = path.contains("://") ? path : "file://" + path;
        // The loader reports through this listener, and the consumer runs only on success.
        ImageLoader.getInstance().loadImage(uri, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                onLoaded.accept(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failure both tells the user and closes the screen, so callers never have to
                // handle a missing picture.
                Toast.makeText(activity, R.string.open_image_picker_error, Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        });
    }

    /**
     * Saves the picture as a new PNG beside the camera's and picker's pictures, and closes the
     * screen with its path under key and the picture it came from as image_path.
     */
    static void returnPicture(Activity activity, Bitmap bitmap, String key, String imageUri) {
        // A null bitmap leaves the screen open and shows no message.
        if (bitmap == null) {
            return;
        }
        try {
            // A subfolder of the app's cache; the result of mkdirs is not checked, so an unusable
            // folder surfaces as an exception from createTempFile and is caught below.
            File folder = new File(activity.getCacheDir(), "images");
            folder.mkdirs();
            // createTempFile adds a unique part after the prefix, so two saves in the same
            // millisecond still get distinct files.
            File file = File.createTempFile("IMG_" + System.currentTimeMillis(), ".png", folder);
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG keeps transparency, which the eraser's result depends on; the quality value
                // has no effect for this lossless format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The result is set only after the stream has been closed, so the receiver gets a
            // fully written file.
            Intent data = new Intent();
            data.putExtra(key, file.getAbsolutePath());
            data.putExtra("image_path", imageUri);
            activity.setResult(RESULT_OK, data);
            activity.finish();
        } catch (Exception e) {
            Logger.error(e);
            Toast.makeText(activity, R.string.message_unable_to_save_wallpaper, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a picture fitted in the view and centred.
     */
    public static class PictureView extends View {
        /**
         * Filtering smooths the picture when it is drawn scaled.
         */
        private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        /** Where the picture is drawn, and the picture's size on the screen over its own. */
        protected final RectF image = new RectF();
        /**
         * Screen pixels per picture pixel; it stays 1 until the first fit.
         */
        protected float scale = 1;
        protected Bitmap bitmap;

        public PictureView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            fit();
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            fit();
        }

        /**
         * Fits the whole picture in the view while keeping its proportions. For example, a 2000 by
         * 1000 picture in a 1000 by 1000 view gives scale 0.5 and the rectangle from 0,250 to
         * 1000,750.
         */
        private void fit() {
            // Skipped until the view has both a picture and a laid-out size; whichever of
            // setBitmap and onSizeChanged comes second does the fit.
            if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
                // The smaller ratio makes the limiting side fill the view and leaves empty bands
                // along the other side.
                scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
                float w = bitmap.getWidth() * scale;
                float h = bitmap.getHeight() * scale;
                image.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap != null) {
                // A null source rectangle draws the whole bitmap, stretched into image.
                canvas.drawBitmap(bitmap, null, image, bitmapPaint);
            }
        }
    }

    /**
     * The picture with the crop rectangle over it. The rectangle is kept in the picture's own
     * pixels, so the crop is the same however large the view is.
     */
    public static class CropView extends PictureView {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF crop = new RectF();
        /**
         * The touch radius for corners in screen pixels, 24 dp; it also sets the dot size, the
         * outline width and the smallest crop.
         */
        private final float handle;
        /**
         * The corner being dragged (0 top left, 1 top right, 2 bottom right, 3 bottom left), 4 for
         * the whole rectangle, -1 for none.
         */
        private int grabbed = -1;
        /**
         * The last touch in picture pixels, used for drag deltas.
         */
        private float lastX;
        private float lastY;

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            handle = 24 * getResources().getDisplayMetrics().density;
        }

        @Override
        public void setBitmap(Bitmap bitmap) {
            // Set before the call to super, so the first draw already has the rectangle around the
            // whole picture; each new picture discards the old rectangle.
            crop.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            super.setBitmap(bitmap);
        }

        public Bitmap getCroppedBitmap() {
            if (bitmap == null) {
                return null;
            }
            // Rounding can put the right edge one pixel past the picture, so the size is limited
            // to the bitmap. For example, a crop from 10.4 to 99.6 on a 99-pixel-wide picture
            // gives left 10 and width 89.
            int left = Math.round(crop.left);
            int top = Math.round(crop.top);
            int width = Math.min(bitmap.getWidth(), Math.round(crop.right)) - left;
            int height = Math.min(bitmap.getHeight(), Math.round(crop.bottom)) - top;
            // A rectangle that rounds to nothing yields null, which returnPicture ignores.
            return width > 0 && height > 0 ? Bitmap.createBitmap(bitmap, left, top, width, height) : null;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap == null) {
                return;
            }
            super.onDraw(canvas);
            // The crop in screen pixels: picture pixels times scale, offset by where the picture
            // sits in the view.
            RectF shown = new RectF(image.left + crop.left * scale, image.top + crop.top * scale,
                    image.left + crop.right * scale, image.top + crop.bottom * scale);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x99000000);
            // Four bands (above, below, left and right of the crop) dim the picture outside it
            // without covering the inside.
            canvas.drawRect(image.left, image.top, image.right, shown.top, paint);
            canvas.drawRect(image.left, shown.bottom, image.right, image.bottom, paint);
            canvas.drawRect(image.left, shown.top, shown.left, shown.bottom, paint);
            canvas.drawRect(shown.right, shown.top, image.right, shown.bottom, paint);
            paint.setColor(Color.WHITE);
            // The corner numbering matches grabbed: 0 and 3 are on the left, and 0 and 1 are on
            // top.
            for (int corner = 0; corner < 4; corner++) {
                canvas.drawCircle(corner == 0 || corner == 3 ? shown.left : shown.right, corner < 2 ? shown.top : shown.bottom, handle / 3, paint);
            }
            // The paint is shared between fills and the outline, so style, colour and width are
            // set again on every draw.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(handle / 12);
            canvas.drawRect(shown, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (bitmap == null || image.isEmpty()) {
                return false;
            }
            // The finger in the picture's pixels.
            float x = (event.getX() - image.left) / scale;
            float y = (event.getY() - image.top) / scale;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                grabbed = grab(x, y);
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && grabbed == 4) {
                // Moving the whole rectangle: each delta is limited so that no edge leaves the
                // picture. For example, with crop.left at 5, a drag of -20 moves it only -5.
                crop.offset(clamp(x - lastX, -crop.left, bitmap.getWidth() - crop.right),
                        clamp(y - lastY, -crop.top, bitmap.getHeight() - crop.bottom));
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && grabbed >= 0) {
                // The smallest side is two handle radii on screen, converted to picture pixels, so
                // the touch areas of neighbouring corners do not overlap.
                float min = 2 * handle / scale;
                // Corners 0 and 3 own the left edge and 1 and 2 the right; corners 0 and 1 own the
                // top edge and 2 and 3 the bottom.
                if (grabbed == 0 || grabbed == 3) {
                    crop.left = clamp(x, 0, crop.right - min);
                } else {
                    crop.right = clamp(x, crop.left + min, bitmap.getWidth());
                }
                if (grabbed < 2) {
                    crop.top = clamp(y, 0, crop.bottom - min);
                } else {
                    crop.bottom = clamp(y, crop.top + min, bitmap.getHeight());
                }
            } else if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
                grabbed = -1;
            }
            // Recorded on every event, so the first move after a down measures from the down
            // point.
            lastX = x;
            lastY = y;
            invalidate();
            // Consuming the down event is what makes this view receive the moves that follow.
            return true;
        }

        /**
         * Corners are tested before the inside, in order 0 to 3, so a touch near a corner resizes
         * the rectangle even when it falls inside it. The distance is compared in screen pixels;
         * for example, with scale 0.5 and handle 48, a touch 80 picture pixels from a corner is 40
         * on screen and grabs it.
         */
        private int grab(float x, float y) {
            for (int corner = 0; corner < 4; corner++) {
                float cornerX = corner == 0 || corner == 3 ? crop.left : crop.right;
                float cornerY = corner < 2 ? crop.top : crop.bottom;
                if (Math.hypot(x - cornerX, y - cornerY) * scale <= handle) {
                    return corner;
                }
            }
            return crop.contains(x, y) ? 4 : -1;
        }

        private static float clamp(float value, float min, float max) {
            return Math.max(min, Math.min(max, value));
        }
    }
}
