package com.welralio.tattoodesigns.zoom;

import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Pinch and double-tap zoom with panning on an ImageView (PhotoView), and a way back to the
 * unzoomed picture.
 */
public class ImageViewAttacher extends PhotoViewAttacher {

    public ImageViewAttacher(ImageView imageView) {
        super(imageView);
    }

    public void resetScale() {
        setScale(getMinimumScale());
    }
}
