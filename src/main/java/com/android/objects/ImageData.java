/*
 * A Gson model in which each field takes the key in its annotation; being Serializable lets it
 * travel in a Bundle or an Intent.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One design image of the dashboard, as the server lists it in a page of images.
 */
public class ImageData implements Serializable {
    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("image_url")
    public String image_url;
}
