/*
 * Gson-mapped, serializable top-level app response. It carries a token, message and status, update
 * details, category ids, Google and Facebook ad unit ids, ad display settings, a list of related
 * apps, and meta_data kept as a raw string. Int settings have defaults, so a key missing from the
 * response does not turn into an unintended zero.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ResponseApp implements Serializable {
    @SerializedName("token")
    public String token;

    @SerializedName("msg")
    public String message;

    @SerializedName("statuscode")
    public int statuscode;

    /**
     * From here, several field names differ from their keys: is_update, update_app_url and
     * current_app_version map to differently named fields.
     */
    @SerializedName("is_update")
    public int update_app;

    @SerializedName("update_app_url")
    public String update_url;

    @SerializedName("current_app_version")
    public int current_version_code;

    @SerializedName("shayari_category_id")
    public String shayari_category_id;

    @SerializedName("category_id")
    public String category_id;

    /*//Google Ad Data
     */
    @SerializedName("google_app_id")
    public String google_app_id;

    @SerializedName("google_banner_id")
    public String google_banner_id;

    @SerializedName("google_native_banner_id")
    public String google_native_banner_id;

    @SerializedName("google_interstitial_id")
    public String google_interstitial_id;

    @SerializedName("google_native_advance_id")
    public String google_native_advance_id;

    @SerializedName("google_reward_video_id")
    public String google_reward_video_id;

    /**
     * When a key is missing, set_cancelable and direct_add default to 1, and the int settings
     * below default to 0.
     */
    @SerializedName("set_cancelable")
    public int set_cancelable = 1;

    @SerializedName("direct_add")
    public int direct_add = 1;

    @SerializedName("direct_add_progress")
    public int direct_add_progress = 0;

    @SerializedName("show_progress")
    public int show_progress = 0;

    @SerializedName("facebook_ad")
    public int facebook_ad = 0;

    @SerializedName("facebook_interstitial_id")
    public String facebook_interstitial_id;

    @SerializedName("facebook_banner_id")
    public String facebook_banner_id;

    @SerializedName("facebook_native_id")
    public String facebook_native_id;

    @SerializedName("facebook_native_banner_id")
    public String facebook_native_banner_id;

    @SerializedName("rotate_data")
    public int rotate_data = 0;
    /**
     * The key ad_data maps to the field add_data.
     */
    @SerializedName("ad_data")
    public int add_data = 0;

    @SerializedName("interstitial_position")
    public int interstitial_position = 0;

    @SerializedName("direct_position")
    public int direct_position = 0;

    /**
     * Entries under related fill this list, which starts empty so it is non-null when the key is
     * absent.
     */
    @SerializedName("related")
    public ArrayList<MoreAppData> moreAppDataArrayList = new ArrayList<>();

    /**
     * Read as a plain String, not as MetaDataCategory, so a nested JSON object under this key
     * would not parse into this field.
     */
    @SerializedName("meta_data")
    public String meta_data;
}
