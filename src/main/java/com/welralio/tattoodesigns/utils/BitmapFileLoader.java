/*
 * A single stateless instance whose load makes two decode passes with the same options: one reads
 * only the bounds, then a power-of-two sample size is chosen against the display and the pixels
 * are decoded.
 */
package com.welralio.tattoodesigns.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a picture file, sampled down so that neither side is larger than the screen's longer
 * side. A PNG keeps its transparency. Returns null when the file can't be decoded.
 */
public class BitmapFileLoader {

    private static final BitmapFileLoader instance = new BitmapFileLoader();

    public static BitmapFileLoader getInstance() {
        return instance;
    }

    public Bitmap load(Context context, String path, String format) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // Zero or negative bounds mean the header could not be read, so no pixel decode is
            // tried.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int max = Math.max(context.getResources().getDisplayMetrics().widthPixels,
                    context.getResources().getDisplayMetrics().heightPixels);
            options.inSampleSize = 1;
            // The sample size doubles until the longer side fits, e.g. a 4000-pixel side on a 1920
            // display goes 1, 2, 4, because 4000/2 is 2000 and 4000/4 is 1000.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > max) {
                options.inSampleSize *= 2;
            }
            // This must be reset, or the second pass would again return only the bounds.
            options.inJustDecodeBounds = false;
            // Other formats use RGB_565, which takes half the memory of ARGB_8888 but has no
            // alpha.
            options.inPreferredConfig = "png".equalsIgnoreCase(format) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }
}
