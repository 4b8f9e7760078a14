/*
 * Gson-mapped, serializable content item holding an id, title, full and short descriptions, and an
 * image.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StatusData implements Serializable {
    @SerializedName("story_id")
    public String story_id;

    @SerializedName("title")
    public String title;

    @SerializedName("description")
    public String description;

    @SerializedName("short_description")
    public String short_description;

    @SerializedName("image")
    public String image;

    /**
     * Has no SerializedName annotation, so under Gson's default naming it maps by its own field
     * name; it is false when absent.
     */
    public boolean is_favourite = false;

}
