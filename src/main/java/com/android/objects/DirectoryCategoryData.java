package com.android.objects;

import com.welralio.tattoodesigns.cd.c;

import java.io.Serializable;

/**
 * Element type of the stickers, tattoos, background and border lists in MetaDataCategory.
 */
public class DirectoryCategoryData implements Serializable {
    @c(a = "category_id")
    public String category_id;
    @c(a = "category_name")
    public String category_name;
    @c(a = "category_image_url")
    public String category_image_url;
    @c(a = "dir_path")
    public String dir_path;
}
