/*
 * Gson-mapped, serializable bundle of remote settings. It holds ad timing and count values, on/off
 * style int settings, per-network lists of ad unit ids, per-format string lists, category lists
 * built from three record types, and plain string lists. Every field has an initializer, so a key
 * missing from the response leaves that default in place instead of null or an unexpected zero.
 * Several field names differ from their JSON keys, so look up the annotation rather than the field
 * name when tracing a server value.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class MetaDataCategory implements Serializable {

    @SerializedName("impressions_interval")
    public long impressions_interval = 00;
    @SerializedName("rewarded_video_ad_impressions_interval")
    public long rewarded_video_ad_impressions_interval = 00;
    @SerializedName("check_google_rewarded_video_ad")
    public int check_google_rewarded_video_ad = 00;
    /**
     * Defaults to 7 when the key is absent.
     */
    @SerializedName("clear_data_count")
    public int clear_data_count = 7;


    @SerializedName("last_update_data_interval")
    public long last_update_data_interval = 0;

    /**
     * Both notification settings default to 1 when the response omits them.
     */
    @SerializedName("send_daily_notification")
    public int send_daily_notification = 1;
    @SerializedName("daily_notification_interval")
    public int daily_notification_interval = 1;

    /**
     * Both next/previous settings default to 1.
     */
    @SerializedName("set_dashboard_next_previous")
    public int set_dashboard_next_previous = 1;
    @SerializedName("set_shayari_next_previous")
    public int set_shayari_next_previous = 1;


    /**
     * Each ad id list starts empty, so callers get an empty list rather than null when a key is
     * missing.
     */
    @SerializedName("google_banner_id_data")
    public ArrayList<String> google_banner_id_data = new ArrayList<>();
    @SerializedName("google_interstitial_id_data")
    public ArrayList<String> google_interstitial_id_data = new ArrayList<>();
    @SerializedName("google_native_banner_id_data")
    public ArrayList<String> google_native_banner_id_data = new ArrayList<>();
    @SerializedName("google_native_advance_id_data")
    public ArrayList<String> google_native_advance_id_data = new ArrayList<>();

    //Facebook
    @SerializedName("facebook_banner_id_data_29")
    public ArrayList<String> facebook_banner_id_data = new ArrayList<>();
    /**
     * The Facebook keys carry a _29 suffix in the JSON, while the field names drop it.
     */
    @SerializedName("facebook_interstitial_id_data_29")
    public ArrayList<String> facebook_interstitial_id_data = new ArrayList<>();
    @SerializedName("facebook_native_banner_id_data_29")
    public ArrayList<String> facebook_native_banner_id_data = new ArrayList<>();
    @SerializedName("facebook_native_id_data_29")
    public ArrayList<String> facebook_native_id_data = new ArrayList<>();

    /**
     * Four string lists, one per ad format, named in parallel with the ad id lists above; each
     * starts empty.
     */
    @SerializedName("ad_display_banner_activity_data")
    public ArrayList<String> ad_display_banner_activity_data = new ArrayList<>();
    @SerializedName("ad_display_interstitial_activity_data")
    public ArrayList<String> ad_display_interstitial_activity_data = new ArrayList<>();
    @SerializedName("ad_display_native_banner_activity_data")
    public ArrayList<String> ad_display_native_banner_activity_data = new ArrayList<>();
    @SerializedName("ad_display_native_activity_data")
    public ArrayList<String> ad_display_native_activity_data = new ArrayList<>();


    /**
     * The field names do not match the keys: shayari_category fills status records, and
     * ideas_category fills dashboard records.
     */
    @SerializedName("shayari_category")
    public ArrayList<StatusCategoryData> status_categoryDatas = new ArrayList<>();

    @SerializedName("ideas_category")
    public ArrayList<DashboardCategoryData> dashboard_categoryDatas = new ArrayList<>();

    /**
     * The stickers, tattoos, backgrounds and borders lists all reuse DirectoryCategoryData.
     */
    @SerializedName("stickers_category")
    public ArrayList<DirectoryCategoryData> stickers_categoryDatas = new ArrayList<>();

    @SerializedName("tattoos_category")
    public ArrayList<DirectoryCategoryData> tattoos_categoryDatas = new ArrayList<>();

    @SerializedName("background_category")
    public ArrayList<DirectoryCategoryData> background_categoryDatas = new ArrayList<>();
    @SerializedName("border_category")
    public ArrayList<DirectoryCategoryData> border_categoryDatas = new ArrayList<>();

    /**
     * Gson reads either body_parts or shayari_gallery into this list; if both keys are present,
     * the one processed last in the JSON wins.
     */
    @SerializedName(value = "body_parts", alternate = "shayari_gallery")
    public ArrayList<String> bodyPartsDatas = new ArrayList<>();

    @SerializedName("texture")
    public ArrayList<String> textureDatas = new ArrayList<>();

    /**
     * shayari_gallery_category is a separate key from the shayari_gallery alternate above, and it
     * fills directory records.
     */
    @SerializedName("shayari_gallery_category")
    public ArrayList<DirectoryCategoryData> shayari_gallery_categoryDatas = new ArrayList<>();


}
