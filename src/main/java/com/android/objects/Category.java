/*
 * A Gson model in which each field takes the server key named in its annotation. imageData starts
 * empty, so a response without a data key reads as an empty page.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A page of dashboard images with the category's total count.
 */
public class Category implements Serializable {
    @SerializedName("msg")
    public String msg;

    @SerializedName("statuscode")
    public int statuscode;

    /**
     * Held as text rather than a number, so it must be parsed before any arithmetic.
     */
    @SerializedName("total_count")
    public String total_count;

    @SerializedName("data")
    public ArrayList<ImageData> imageData = new ArrayList<>();
}
