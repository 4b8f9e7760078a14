package com.android.objects;

import com.welralio.tattoodesigns.cd.c;

/**
 * One entry of ResponseApp's related list: name, package, icon and banner URLs.
 */
public class MoreAppData {
    @c(a = "app_name")
    public String app_name;

    @c(a = "package_name")
    public String package_name;

    @c(a = "app_icon_url")
    public String app_icon_url;

    @c(a = "banner_url")
    public String banner_url



            ;
}
