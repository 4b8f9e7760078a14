/*
 * Builds the endpoint address from the configurable base plus "/api", and builds the form fields
 * for each action. Every URL getter returns that same address, so the "action" field alone selects
 * what the server does. appParams adds the package name and version code, which are sent only with
 * app_data and images. The base is read again on every call, so a changed preference applies from
 * the next request.
 */
package com.welralio.tattoodesigns.api;

import android.content.Context;

import com.android.objects.ImageData;
import com.loopj.android.http.RequestParams;
import com.welralio.tattoodesigns.MyApplication;
import com.welralio.tattoodesigns.R;
import com.welralio.tattoodesigns.utils.AppConstants;
import com.welralio.tattoodesigns.utils.AppUtils;

/**
 * The app's API: one endpoint that every request posts to, told apart by the field "action". The
 * base address is a setting: the preference "api_base_url", else the string resource of that name.
 */
public class ApiRequests {

    public static String getBaseUrl() {
        // Depends on MyApplication.onCreate having run; before that, getInstance returns null and
        // this call throws.
        Context context = MyApplication.getInstance();
        return AppUtils.getString(context, "api_base_url", context.getString(R.string.api_base_url));
    }

    public static String getUrl() {
        // The suffix is appended as is: a base of "b" gives "b/api".
        return getBaseUrl() + "/api";
    }

    public static String getDirectoryUrl() {
        return getUrl();
    }

    public static String getStatusUrl() {
        return getUrl();
    }

    public static String getSubCategoryUrl() {
        return getUrl();
    }

    public static String getImagesEndpoint() {
        return getUrl();
    }

    private static RequestParams params(String action) {
        RequestParams params = new RequestParams();
        params.put("action", action);
        return params;
    }

    private static RequestParams appParams(Context context, String action) {
        RequestParams params = params(action);
        params.put("package_name", context.getPackageName());
        try {
            // Uses the int versionCode field. Any failure, such as the package not being found,
            // sends 0 so that the request still goes out.
            params.put("version_code", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            params.put("version_code", 0);
        }
        return params;
    }

    public static RequestParams buildParams(Context context) {
        RequestParams params = appParams(context, "app_data");
        // The stored FCM token, or "" if none is stored; the field is sent even when it is empty.
        params.put("fcm_token", AppUtils.getString(context, AppConstants.PREF_FCM_TOKEN, ""));
        return params;
    }

    public static RequestParams getDirectoryParams(String dir) {
        RequestParams params = params("directory");
        params.put("dir", dir);
        return params;
    }

    public static RequestParams getStatusCategoryParams(String parentId) {
        RequestParams params = params("status_categories");
        params.put("parent_id", parentId);
        return params;
    }

    public static RequestParams getStatusParams(String categoryId) {
        RequestParams params = params("statuses");
        params.put("category_id", categoryId);
        return params;
    }

    public static RequestParams buildSubCategoryParams(String parentId) {
        RequestParams params = params("dashboard_categories");
        params.put("parent_id", parentId);
        return params;
    }

    public static RequestParams createImagesParams(Context context, String categoryId, String start) {
        RequestParams params = appParams(context, "images");
        params.put("category_id", categoryId);
        // start is sent exactly as the caller's string, without parsing.
        params.put("start", start);
        return params;
    }

    /**
     * size is ignored: both overloads return the stored address unchanged.
     */
    public static String getImageUrl(ImageData imageData, int size) {
        return imageData.image_url;
    }

    public static String getImageUrl(ImageData imageData) {
        return imageData.image_url;
    }
}
