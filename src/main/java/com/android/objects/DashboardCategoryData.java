package com.android.objects;

import com.welralio.tattoodesigns.cd.c;

import java.io.Serializable;

/**
 * Starts true. The same parent_id key is held as a String in StatusCategoryData.
 */
public class DashboardCategoryData implements Serializable {
    @c(a = "category_id")
    public String category_id;
    @c(a = "category_slug")
    public String category_slug;
    @c(a = "category_name")
    public String category_name;
    @c(a = "category_image_url")
    public String category_image_url;
    @c(a = "parent_id")
    public boolean is_parent_id = true;
}
