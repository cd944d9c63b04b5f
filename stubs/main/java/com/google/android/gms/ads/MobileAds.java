/* Stand-in for the Google Mobile Ads SDK's MobileAds (not rebuilt): initialize keeps the app id it
 * is given; getRewardedVideoAdInstance hands out a stand-in rewarded video ad. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {

    /** The app id passed to the last initialize call, or null. */
    public static volatile String initializedAppId;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        initializedAppId = applicationId;
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
