// Stand-in for Google Mobile Ads (not served): a rewarded video ad.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

/**
 * Lacks the SDK's getters and its pause, resume and destroy without a context.
 */
public interface RewardedVideoAd {
    void setUserId(String userId);

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    boolean isLoaded();

    void loadAd(String adUnitId, AdRequest request);

    void show();

    void resume(Context context);

    void pause(Context context);

    void destroy(Context context);
}
