/* Stand-in for the game's native library: Robolectric shadow of com.sylelor.GSSylelorSDK's native methods (see NativeGame). */
package com.sylelor.nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Calls are only logged; getters give fixed answers: lobby screen JSON on pause and resume, empty
 * event arrays, level 1, and 0 for money, friends, VIP level and duration.
 */
@Implements(com.sylelor.GSSylelorSDK.class)
public class ShadowGSSylelorSDK {
    @Implementation
    protected static void sendRetrievePaymentSocket() {
        NativeGame.record("GSSylelorSDK.sendRetrievePaymentSocket");
    }

    @Implementation
    protected static String getOnPauseJSON() {
        NativeGame.record("GSSylelorSDK.getOnPauseJSON");
        return "{\"screen_name\":\"lobby\"}";
    }

    @Implementation
    protected static String getOnResumeJSON() {
        NativeGame.record("GSSylelorSDK.getOnResumeJSON");
        return "{\"screen_name\":\"lobby\"}";
    }

    @Implementation
    protected static long getAllMoney() {
        NativeGame.record("GSSylelorSDK.getAllMoney");
        return 0;
    }

    @Implementation
    protected static String getEventsBeforePurchase() {
        NativeGame.record("GSSylelorSDK.getEventsBeforePurchase");
        return "[]";
    }

    @Implementation
    protected static String getEventsTriggerPurchase() {
        NativeGame.record("GSSylelorSDK.getEventsTriggerPurchase");
        return "[]";
    }

    @Implementation
    protected static int getTotalFriendNum() {
        NativeGame.record("GSSylelorSDK.getTotalFriendNum");
        return 0;
    }

    @Implementation
    protected static int getLevel() {
        NativeGame.record("GSSylelorSDK.getLevel");
        return 1;
    }

    @Implementation
    protected static int getVIPLevel() {
        NativeGame.record("GSSylelorSDK.getVIPLevel");
        return 0;
    }

    @Implementation
    protected static int getDecisionDuration() {
        NativeGame.record("GSSylelorSDK.getDecisionDuration");
        return 0;
    }
}
