/*
 * Gson-mapped record for one related app, holding its name, package name, icon URL and banner URL.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

public class MoreAppData {
    @SerializedName("app_name")
    public String app_name;

    @SerializedName("package_name")
    public String package_name;

    @SerializedName("app_icon_url")
    public String app_icon_url;

    @SerializedName("banner_url")
    public String banner_url



            ;
}
