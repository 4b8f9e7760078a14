package com.android.objects;

import com.welralio.tattoodesigns.cd.c;

import java.io.Serializable;

/**
 * parent_id is a String here, while DashboardCategoryData reads the same key as a boolean.
 */
public class StatusCategoryData implements Serializable {
    @c(a = "id")
    public String id;

    @c(a = "parent_id")
    public String parent_id;

    @c(a = "name")
    public String name;

    @c(a = "category_image_url")
    public String category_image_url;
}
