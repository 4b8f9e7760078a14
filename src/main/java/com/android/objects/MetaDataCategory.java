package com.android.objects;

import com.welralio.tattoodesigns.cd.c;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Configuration block. Every list starts empty and every scalar starts at the value shown, so a
 * new instance can be read without null checks.
 */
public class MetaDataCategory implements Serializable {

    /**
     * 00 is an octal literal, so the starting value is simply zero.
     */
    @c(a = "impressions_interval")
    public long impressions_interval = 00;
    @c(a = "rewarded_video_ad_impressions_interval")
    public long rewarded_video_ad_impressions_interval = 00;
    @c(a = "check_google_rewarded_video_ad")
    public int check_google_rewarded_video_ad = 00;
    @c(a = "clear_data_count")
    public int clear_data_count = 7;


    @c(a = "last_update_data_interval")
    public long last_update_data_interval = 0;

    @c(a = "send_daily_notification")
    public int send_daily_notification = 1;
    @c(a = "daily_notification_interval")
    public int daily_notification_interval = 1;

    @c(a = "set_dashboard_next_previous")
    public int set_dashboard_next_previous = 1;
    @c(a = "set_shayari_next_previous")
    public int set_shayari_next_previous = 1;


    @c(a = "google_banner_id_data")
    public ArrayList<String> google_banner_id_data = new ArrayList<>();
    @c(a = "google_interstitial_id_data")
    public ArrayList<String> google_interstitial_id_data = new ArrayList<>();
    @c(a = "google_native_banner_id_data")
    public ArrayList<String> google_native_banner_id_data = new ArrayList<>();
    @c(a = "google_native_advance_id_data")
    public ArrayList<String> google_native_advance_id_data = new ArrayList<>();

    //Facebook
    @c(a = "facebook_banner_id_data_29")
    public ArrayList<String> facebook_banner_id_data = new ArrayList<>();
    /**
     * Like the banner list above, these keys carry a _29 suffix that the field names leave out.
     * Search by key string when matching payloads.
     */
    @c(a = "facebook_interstitial_id_data_29")
    public ArrayList<String> facebook_interstitial_id_data = new ArrayList<>();
    @c(a = "facebook_native_banner_id_data_29")
    public ArrayList<String> facebook_native_banner_id_data = new ArrayList<>();
    @c(a = "facebook_native_id_data_29")
    public ArrayList<String> facebook_native_id_data = new ArrayList<>();

    @c(a = "ad_display_banner_activity_data")
    public ArrayList<String> ad_display_banner_activity_data = new ArrayList<>();
    @c(a = "ad_display_interstitial_activity_data")
    public ArrayList<String> ad_display_interstitial_activity_data = new ArrayList<>();
    @c(a = "ad_display_native_banner_activity_data")
    public ArrayList<String> ad_display_native_banner_activity_data = new ArrayList<>();
    @c(a = "ad_display_native_activity_data")
    public ArrayList<String> ad_display_native_activity_data = new ArrayList<>();


    /**
     * Keys and field names differ here: shayari_category fills status_categoryDatas and
     * ideas_category fills dashboard_categoryDatas.
     */
    @c(a = "shayari_category")
    public ArrayList<StatusCategoryData> status_categoryDatas = new ArrayList<>();

    @c(a = "ideas_category")
    public ArrayList<DashboardCategoryData> dashboard_categoryDatas = new ArrayList<>();

    /**
     * These four directory lists all use DirectoryCategoryData, so code handling one handles any
     * of them.
     */
    @c(a = "stickers_category")
    public ArrayList<DirectoryCategoryData> stickers_categoryDatas = new ArrayList<>();

    @c(a = "tattoos_category")
    public ArrayList<DirectoryCategoryData> tattoos_categoryDatas = new ArrayList<>();

    @c(a = "background_category")
    public ArrayList<DirectoryCategoryData> background_categoryDatas = new ArrayList<>();
    @c(a = "border_category")
    public ArrayList<DirectoryCategoryData> border_categoryDatas = new ArrayList<>();

    @c(a = "body_parts", b = "shayari_gallery")
    public ArrayList<String> bodyPartsDatas = new ArrayList<>();

    @c(a = "texture")
    public ArrayList<String> textureDatas = new ArrayList<>();


}
