/*
 * Drives GSGoogleAD through the JNI calls the game makes. initialize leaves getHaveGoogleAD false
 * until the main looper runs the queued setup and load. A show reports start and then
 * close-with-award to the game and loads again, and a failed load clears availability and posts a
 * notification instead of a callback.
 */
package com.sylelor;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.sylelor.activity.GameActivity;
import com.sylelor.nativegame.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rewarded ads. */
@RunWith(RobolectricTestRunner.class)
public class GSGoogleADTest {

    @Test
    public void adPlaysToTheGameAndLoadFailureIsPosted() throws Exception {
        GameActivity game = GameRun.launch().get();

        GameRun.jni(GSGoogleAD.class, "initialize", game, "app-id", "unit-id");
        // Setup runs on the main looper, so no ad is available before it is idled.
        assertFalse(GameRun.jni(GSGoogleAD.class, "getHaveGoogleAD"));
        ShadowLooper.idleMainLooper();
        assertEquals("app-id", MobileAds.initializedAppId);
        assertTrue(GameRun.jni(GSGoogleAD.class, "getHaveGoogleAD"));

        GameRun.jni(GSGoogleAD.class, "showGoogleAD");
        ShadowLooper.idleMainLooper();
        // START_AD (6), then CLOSE_AND_GET_AWARD (2); the ad is loaded again for the next show.
        assertEquals("[GSGoogleAD.googleADCallback[6, -1], GSGoogleAD.googleADCallback[2, -1]]",
                NativeGame.calls("GSGoogleAD.googleADCallback").toString());
        assertTrue(GameRun.jni(GSGoogleAD.class, "getHaveGoogleAD"));

        // Forces the next load to fail with code 3; the game receives only the notification name,
        // not the code.
        RewardedVideoAd.failNextLoadWithCode = 3;
        GameRun.jni(GSGoogleAD.class, "reloadGoogleAD");
        ShadowLooper.idleMainLooper();
        assertFalse(GameRun.jni(GSGoogleAD.class, "getHaveGoogleAD"));
        assertEquals("[GSNativeMethod.postNotificationMessage[NotifyGoogleAdRewardedVideoAdFailedToLoad]]",
                NativeGame.calls("GSNativeMethod.postNotificationMessage").toString());
        GameRun.jni(GSGoogleAD.class, "showGoogleAD");
        ShadowLooper.idleMainLooper();
        // Still two: a show with no loaded ad sends no callback.
        assertEquals(2, NativeGame.calls("GSGoogleAD.googleADCallback").size());
    }
}
