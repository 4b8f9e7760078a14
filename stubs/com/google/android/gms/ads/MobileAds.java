// Stand-in for Google Mobile Ads (not served): the SDK is never filled, it answers no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Collections;

public class MobileAds {

    private static RequestConfiguration requestConfiguration = new RequestConfiguration(null);

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    /**
     * Answers at once that no ad network adapter is there.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Runs the listener before initialize returns, whereas the SDK starts its adapters in the
        // background and calls back later.
        listener.onInitializationComplete(Collections::emptyMap);
    }

    /**
     * A rewarded video that never loads: every load reports "no fill" (3) on the main thread.
     */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // A new instance for each call, unlike the SDK, which hands out one shared instance.
        return new RewardedVideoAd() {
            private RewardedVideoAdListener listener;

            @Override
            public void setUserId(String userId) {
            }

            @Override
            public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
                this.listener = listener;
            }

            @Override
            public boolean isLoaded() {
                return false;
            }

            @Override
            public void loadAd(String adUnitId, AdRequest request) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onRewardedVideoAdFailedToLoad(3);
                    }
                });
            }

            @Override
            public void show() {
            }

            @Override
            public void resume(Context context) {
            }

            @Override
            public void pause(Context context) {
            }

            @Override
            public void destroy(Context context) {
                listener = null;
            }
        };
    }
}
