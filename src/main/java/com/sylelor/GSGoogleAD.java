/*
 * Wraps the Mobile Ads rewarded video API in static methods and reports ad events back to native
 * code. initialize must run first: it stores the ids, creates the single listener instance,
 * registers it on the shared rewarded ad and starts the first load. Until then, the show, check,
 * load and lifecycle methods do nothing or return false. Show, load and loaded checks are posted
 * to the activity's UI thread, while events for native code go through callbackToC to the GL
 * thread. A reward is held in static fields until the ad closes, and each close starts a new load.
 */
package com.sylelor;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class GSGoogleAD implements RewardedVideoAdListener
{
    /**
     * Each constant's ordinal is the int passed to googleADCallback, so NONE is 0 and START_AD is
     * 6; reordering or inserting constants changes the codes native code receives.
     */
    enum GSGoogleADEnum
    {
        NONE,
        CLOSE,
        CLOSE_AND_GET_AWARD,
        WATCHING_AND_LEAVE_APP,
        FAILED_TO_LOAD,
        IS_LOADED,
        START_AD,
    };

    private static GSGoogleAD sharedInstance;

    private static RewardedVideoAd rewardedVideoAd;

    private static String ADMOB_APP_ID = "";
    private static String AD_ID = "";

    /**
     * Set by onRewarded, then read and reset when the ad closes; an empty type or a zero amount
     * means no reward was granted for the current ad.
     */
    private static String rewardType = "";
    private static int rewardAmount = 0;

    @SuppressLint("MissingPermission")
    public static void initialize(Context context, String admobAppId, String adUnitId)
    {
        GSGoogleAD.sharedInstance =  new GSGoogleAD();
        GSGoogleAD.ADMOB_APP_ID = admobAppId;
        GSGoogleAD.AD_ID = adUnitId;

        MobileAds.initialize(context, GSGoogleAD.ADMOB_APP_ID);
        GSGoogleAD.rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        GSGoogleAD.rewardedVideoAd.setRewardedVideoAdListener(GSGoogleAD.sharedInstance);

        // Runs after rewardedVideoAd is assigned, because reloadGoogleAD skips the load while that
        // field is null.
        GSGoogleAD.reloadGoogleAD();
    }

    private void callbackToC(GSGoogleADEnum type, int number)
    {
        // Posts the callback so googleADCallback runs on the GL thread rather than on the thread
        // that delivered the ad event.
        GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                googleADCallback(type.ordinal(), number);
            }
        });
    }

    public static void showGoogleAD()
    {
        if (GSGoogleAD.rewardedVideoAd != null)
        {
            GSGameInstance.getSharedInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If no ad has finished loading, the request is dropped and no callback
                    // follows.
                    if(GSGoogleAD.rewardedVideoAd.isLoaded())
                    {
                        GSGoogleAD.rewardedVideoAd.show();
                    }
                }
            });
        }
    }

    public static boolean getHaveGoogleAD()
    {
        if(rewardedVideoAd != null)
        {
            FutureTask<Boolean> aFuture = new FutureTask<Boolean>(new Callable<Boolean>()
            {
                @Override
                public Boolean call() throws Exception
                {
                    return rewardedVideoAd.isLoaded();
                }
            });
            // isLoaded runs on the UI thread while the calling thread blocks in get until it
            // finishes.
            GSGameInstance.getSharedInstance().getActivity().runOnUiThread(aFuture);

            try
            {
                return aFuture.get();
            }
            catch (Exception e)
            {

                // Interruption, or an exception from isLoaded, is reported as no ad available.
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    public static void reloadGoogleAD()
    {
        if(rewardedVideoAd != null)
        {
            GSGameInstance.getSharedInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    GSGoogleAD.rewardedVideoAd.loadAd(AD_ID, new AdRequest.Builder().build());
                }
            });
        }
    }


    public static void onResume(Context context)
    {
        if (GSGoogleAD.rewardedVideoAd != null)
        {
            GSGoogleAD.rewardedVideoAd.resume(context);
        }
    }

    public static void onPause(Context context)
    {
        if (GSGoogleAD.rewardedVideoAd != null)
        {
            GSGoogleAD.rewardedVideoAd.pause(context);
        }
    }

    public static void onDestroy(Context context)
    {
        if (GSGoogleAD.rewardedVideoAd != null)
        {
            GSGoogleAD.rewardedVideoAd.destroy(context);
        }
    }

    @Override
    public void onRewarded(RewardItem reward)
    {
        rewardType = reward.getType();
        rewardAmount = reward.getAmount();
    }

    @Override
    public void onRewardedVideoAdLeftApplication()
    {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i)
    {
        GSNativeMethod.postNotificationMessage("NotifyGoogleAdRewardedVideoAdFailedToLoad");
    }

    @Override
    public void onRewardedVideoAdClosed()
    {
        // The award is reported only when onRewarded ran first with a non-empty type and a
        // positive amount. For example, type coins with amount 5 sends CLOSE_AND_GET_AWARD with
        // -1, so the amount itself never reaches native code. A close without a reward sends
        // nothing.
        if(rewardType.length() > 0 && rewardAmount > 0)
        {
            callbackToC(GSGoogleADEnum.CLOSE_AND_GET_AWARD, -1);
        }

        // Cleared so that a reward from this ad cannot count for the next one.
        rewardType = "";
        rewardAmount = 0;

        // Each close starts loading the next ad, so a later show can find one ready.
        GSGoogleAD.reloadGoogleAD();
    }

    @Override
    public void onRewardedVideoAdLoaded()
    {

    }

    @Override
    public void onRewardedVideoAdOpened()
    {

    }

    @Override
    public void onRewardedVideoStarted()
    {
        callbackToC(GSGoogleADEnum.START_AD, -1);
    }

    @Override
    public void onRewardedVideoCompleted()
    {

    }

    private static native void googleADCallback(int functionType,int val);
}
