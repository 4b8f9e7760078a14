/*
 * Pairs a photo with a share type number that starts at 0.
 */
package com.android.objects;

public class ImageDataQueue {

    public int share_type = 0;
    public ImageData photo;

}
