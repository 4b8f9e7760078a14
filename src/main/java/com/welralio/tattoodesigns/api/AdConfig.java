/*
 * Reads the rewarded-video ad unit id from stored app settings, returning an empty string when
 * none is stored.
 */
package com.welralio.tattoodesigns.api;

import android.content.Context;

import com.welralio.tattoodesigns.utils.AppUtils;

/**
 * The ad unit ids that the server's app data sets.
 */
public class AdConfig {

    public String getRewardedVideoId(Context context) {
        return AppUtils.getString(context, "google_reward_video_id", "");
    }
}
