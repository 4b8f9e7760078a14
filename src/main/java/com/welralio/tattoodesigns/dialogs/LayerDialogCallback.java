package com.welralio.tattoodesigns.dialogs;

import android.graphics.Bitmap;

/**
 * What LayerColorDialog tells the editor.
 */
public interface LayerDialogCallback {
    /**
     * OK: the coloured picture and the colour, with the isUpdate flag and position the dialog was given.
     */
    void onLayerResult(Bitmap bitmap, boolean isUpdate, int position, int red, int green, int blue, int alpha);

    /**
     * The colour button: the editor opens its colour picker and hands the choice to LayerColorDialog.setColor.
     */
    void onColorPickRequested();
}
