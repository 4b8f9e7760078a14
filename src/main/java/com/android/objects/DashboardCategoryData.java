/*
 * Gson-mapped, serializable record for one dashboard category, holding its id, slug, display name
 * and image URL, plus a flag read from the parent_id key.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DashboardCategoryData implements Serializable {
    @SerializedName("category_id")
    public String category_id;
    @SerializedName("category_slug")
    public String category_slug;
    @SerializedName("category_name")
    public String category_name;
    @SerializedName("category_image_url")
    public String category_image_url;
    /**
     * Stays true when the response has no parent_id key, because Gson keeps the initializer value
     * for absent keys.
     */
    @SerializedName("parent_id")
    public boolean is_parent_id = true;
}
