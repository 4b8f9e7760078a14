/*
 * Gson-mapped, serializable category record holding an id, parent id, name and image URL; here
 * parent_id is a String, unlike the boolean in DashboardCategoryData.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StatusCategoryData implements Serializable {
    @SerializedName("id")
    public String id;

    @SerializedName("parent_id")
    public String parent_id;

    @SerializedName("name")
    public String name;

    @SerializedName("category_image_url")
    public String category_image_url;
}
