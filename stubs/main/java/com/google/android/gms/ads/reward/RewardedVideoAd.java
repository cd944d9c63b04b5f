/* Stand-in for the Google Mobile Ads SDK's rewarded video ad (not rebuilt): no network and no
 * video. loadAd reports onRewardedVideoAdLoaded (or, when a test has set failNextLoadWithCode,
 * onRewardedVideoAdFailedToLoad with that code, once); show() on a loaded ad plays opened, started,
 * completed, rewarded (REWARD_TYPE x REWARD_AMOUNT) and closed. Every report is posted on the main
 * looper. */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    public static final String REWARD_TYPE = "reward";
    public static final int REWARD_AMOUNT = 1;

    /** When not null, the next loadAd fails with this error code; the switch is then cleared. */
    public static volatile Integer failNextLoadWithCode;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        final Integer failCode = failNextLoadWithCode;
        failNextLoadWithCode = null;
        mainHandler.post(() -> {
            if (failCode != null) {
                loaded = false;
                if (listener != null) {
                    listener.onRewardedVideoAdFailedToLoad(failCode);
                }
            } else {
                loaded = true;
                if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        mainHandler.post(() -> {
            RewardedVideoAdListener l = listener;
            if (l == null) {
                return;
            }
            l.onRewardedVideoAdOpened();
            l.onRewardedVideoStarted();
            l.onRewardedVideoCompleted();
            l.onRewarded(new RewardItem(REWARD_TYPE, REWARD_AMOUNT));
            l.onRewardedVideoAdClosed();
        });
    }

    public void resume(Context context) {
    }

    public void pause(Context context) {
    }

    public void destroy(Context context) {
        listener = null;
        loaded = false;
    }
}
