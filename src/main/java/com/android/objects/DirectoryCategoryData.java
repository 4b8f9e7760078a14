/*
 * Gson-mapped, serializable record for a category tied to a directory path, holding its id, name,
 * image URL and dir_path.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DirectoryCategoryData implements Serializable {
    @SerializedName("category_id")
    public String category_id;
    @SerializedName("category_name")
    public String category_name;
    @SerializedName("category_image_url")
    public String category_image_url;
    @SerializedName("dir_path")
    public String dir_path;
}
