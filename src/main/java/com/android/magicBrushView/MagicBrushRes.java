/*
 * Holds a brush's stamp images in the order in which a stroke cycles through them.
 */
package com.android.magicBrushView;

import android.graphics.Bitmap;

import java.util.List;

/**
 * One magic brush: the images a stroke stamps along its path, one after the other.
 */
public class MagicBrushRes {
    /**
     * MagicBrushView wraps its own counter onto this list.
     */
    final List<Bitmap> frames;

    MagicBrushRes(List<Bitmap> frames) {
        this.frames = frames;
    }
}
