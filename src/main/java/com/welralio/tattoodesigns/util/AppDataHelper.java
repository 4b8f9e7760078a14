/*
 * Each apply method reads the cached app data again and copies part of it into the shared
 * preferences that the screens read. Number flags become booleans that are true only for exactly
 * 1. The extra settings come from meta_data, a JSON string nested inside the app data, which is
 * parsed a second time. A read or parse failure is logged and writes nothing.
 */
package com.welralio.tattoodesigns.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.objects.MetaDataCategory;
import com.android.objects.MoreAppData;
import com.android.objects.ResponseApp;
import com.google.gson.Gson;
import com.welralio.tattoodesigns.utils.AppUtils;
import com.welralio.tattoodesigns.utils.Logger;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Applies the cached app data (the preference last_responce_data) to the preferences that the
 * screens read. Keys follow ResponseApp's field names; flags sent as 0/1 are stored as booleans.
 */
public class AppDataHelper {

    /**
     * Parses on every call, with no cache; callers treat null as "no data" and do nothing.
     */
    private static ResponseApp read(Context context) {
        try {
            return new Gson().fromJson(AppUtils.getString(context, "last_responce_data", ""), ResponseApp.class);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * update_url and category_id end up in DialogHelper.showUpdateDialog and
     * AppConstants.getDefaultId.
     */
    public static void applyAppSettings(Context context) {
        ResponseApp app = read(context);
        if (app != null) {
            AppUtils.getPreferences(context).edit()
                    .putString("token", app.token)
                    .putInt("update_app", app.update_app)
                    .putString("update_url", app.update_url)
                    .putInt("current_version_code", app.current_version_code)
                    .putString("category_id", app.category_id)
                    .apply();
        }
    }

    public static void applyAdSettings(Context context) {
        ResponseApp app = read(context);
        if (app != null) {
            AppUtils.getPreferences(context).edit()
                    .putString("google_app_id", app.google_app_id)
                    .putString("google_banner_id", app.google_banner_id)
                    .putString("google_native_banner_id", app.google_native_banner_id)
                    .putString("google_interstitial_id", app.google_interstitial_id)
                    .putString("google_native_advance_id", app.google_native_advance_id)
                    .putString("google_reward_video_id", app.google_reward_video_id)
                    .putBoolean("set_cancelable", app.set_cancelable == 1)
                    .putBoolean("direct_add", app.direct_add == 1)
                    .putBoolean("direct_add_progress", app.direct_add_progress == 1)
                    .putBoolean("show_progress", app.show_progress == 1)
                    .putBoolean("facebook_ad", app.facebook_ad == 1)
                    .putString("facebook_interstitial_id", app.facebook_interstitial_id)
                    .putString("facebook_banner_id", app.facebook_banner_id)
                    .putString("facebook_native_id", app.facebook_native_id)
                    .putString("facebook_native_banner_id", app.facebook_native_banner_id)
                    .putInt("rotate_data", app.rotate_data)
                    .putInt("add_data", app.add_data)
                    .putInt("interstitial_position", app.interstitial_position)
                    .putInt("direct_position", app.direct_position)
                    .apply();
        }
    }

    /**
     * The meta data is kept as the server wrote it: the screens test its keys for null.
     */
    public static void applyMetaData(Context context) {
        ResponseApp app = read(context);
        // Stored as the raw JSON string; applyExtraSettings parses the same string from the app
        // data, not from this preference.
        if (app != null && app.meta_data != null) {
            AppUtils.putString(context, "meta_data", app.meta_data);
        }
    }

    public static void applyExtraSettings(Context context) {
        ResponseApp app = read(context);
        if (app == null || app.meta_data == null || app.meta_data.length() == 0) {
            return;
        }
        try {
            // Parsed twice: Gson fills the typed fields, defaulting absent ones to 0, and the
            // JSONObject tells an absent key apart from a present one for the two keys below.
            MetaDataCategory meta = new Gson().fromJson(app.meta_data, MetaDataCategory.class);
            JSONObject raw = new JSONObject(app.meta_data);
            SharedPreferences.Editor editor = AppUtils.getPreferences(context).edit();
            // Only a positive interval is written, so a 0 or a missing value keeps the earlier
            // preference.
            if (meta.last_update_data_interval > 0) {
                editor.putLong("last_update_data_interval", meta.last_update_data_interval);
            }
            // Always written; an absent key is stored as 0 or false, overwriting any earlier
            // value.
            editor.putInt("clear_data_count", meta.clear_data_count)
                    .putLong("rewarded_video_ad_impressions_interval", meta.rewarded_video_ad_impressions_interval)
                    .putBoolean("check_google_rewarded_video_ad", meta.check_google_rewarded_video_ad == 1)
                    .putBoolean("set_dashboard_next_previous", meta.set_dashboard_next_previous == 1)
                    .putBoolean("set_shayari_next_previous", meta.set_shayari_next_previous == 1)
                    .putLong("impressions_interval", meta.impressions_interval);
            // These keys are written only when present, so an older value survives meta data that
            // omits them.
            if (raw.has("total_time_interval")) {
                editor.putLong("total_time_interval", raw.getLong("total_time_interval"));
            }
            if (raw.has("check_directory_download")) {
                editor.putBoolean("check_directory_download", raw.getInt("check_directory_download") == 1);
            }
            editor.apply();
        } catch (Exception e) {
            // An exception before apply() discards every edit of this call.
            Logger.error(e);
        }
    }

    public static ArrayList<MoreAppData> getMoreApps(Context context) {
        ResponseApp app = read(context);
        // Never null, so callers can iterate without a check.
        return app != null && app.moreAppDataArrayList != null ? app.moreAppDataArrayList : new ArrayList<>();
    }

    /**
     * True when the server asks for an update to a newer version than the installed one.
     */
    public static boolean isUpdateRequired(Context context) {
        ResponseApp app = read(context);
        // The flag must be exactly 1.
        if (app == null || app.update_app != 1) {
            return false;
        }
        try {
            // Strictly newer only: a server version equal to the installed one asks for no update.
            return app.current_version_code > context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
    }
}
