package com.android.objects;

import com.welralio.tattoodesigns.cd.c;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Top-level app response. Several fields are renamed from their keys, so trace payloads by key
 * string rather than by field name.
 */
public class ResponseApp implements Serializable {
    @c(a = "token")
    public String token;

    /**
     * The key msg is stored as message. Likewise is_update becomes update_app and ad_data becomes
     * add_data.
     */
    @c(a = "msg")
    public String message;

    @c(a = "statuscode")
    public int statuscode;

    @c(a = "is_update")
    public int update_app;

    @c(a = "update_app_url")
    public String update_url;

    /**
     * Stored as an int, so version comparisons are numeric.
     */
    @c(a = "current_app_version")
    public int current_version_code;

    @c(a = "shayari_category_id")
    public String shayari_category_id;

    @c(a = "category_id")
    public String category_id;

    /*//Google Ad Data
     */
    @c(a = "google_app_id")
    public String google_app_id;

    @c(a = "google_banner_id")
    public String google_banner_id;

    @c(a = "google_native_banner_id")
    public String google_native_banner_id;

    @c(a = "google_interstitial_id")
    public String google_interstitial_id;

    @c(a = "google_native_advance_id")
    public String google_native_advance_id;

    @c(a = "google_reward_video_id")
    public String google_reward_video_id;

    @c(a = "set_cancelable")
    public int set_cancelable = 1;

    @c(a = "direct_add")
    public int direct_add = 1;

    @c(a = "direct_add_progress")
    public int direct_add_progress = 0;

    @c(a = "show_progress")
    public int show_progress = 0;

    @c(a = "facebook_ad")
    public int facebook_ad = 0;

    @c(a = "facebook_interstitial_id")
    public String facebook_interstitial_id;

    @c(a = "facebook_banner_id")
    public String facebook_banner_id;

    @c(a = "facebook_native_id")
    public String facebook_native_id;

    @c(a = "facebook_native_banner_id")
    public String facebook_native_banner_id;

    @c(a = "rotate_data")
    public int rotate_data = 0;
    @c(a = "ad_data")
    public int add_data = 0;

    @c(a = "interstitial_position")
    public int interstitial_position = 0;

    @c(a = "direct_position")
    public int direct_position = 0;

    @c(a = "related")
    public ArrayList<MoreAppData> moreAppDataArrayList = new ArrayList<>();

    /**
     * Held as a plain String here, not as a MetaDataCategory object.
     */
    @c(a = "meta_data")
    public String meta_data;
}
