/*
 * Builds the download address of a gallery category's zip from the API base URL.
 */
package com.welralio.tattoodesigns.helpers;

import android.content.Context;

import com.android.objects.DirectoryCategoryData;
import com.welralio.tattoodesigns.api.ApiRequests;

/**
 * Where a gallery category's pictures are downloaded from: one zip named after the category.
 */
public class DirectoryUrls {

    /**
     * dir_path is put in as it is, with no slash added after it; when it is null the result is
     * base + "/zip/" + category_id + ".zip".
     */
    public static String getDownloadUrl(Context context, DirectoryCategoryData data) {
        return ApiRequests.getBaseUrl() + "/zip/" + (data.dir_path == null ? "" : data.dir_path) + data.category_id + ".zip";
    }
}
