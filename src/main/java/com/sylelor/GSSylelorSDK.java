package com.sylelor;

import com.sylelor.sdk.GSDataClientNative;
import com.sylelor.sdk.misc.Utils;

import java.util.Map;

/**
 * The purchase flow expects recordCurrentMoneyBeforePurchase to run before setPurchase, so that
 * original_gold holds the balance from before the purchase.
 */
public class GSSylelorSDK
{
    private static final String TAG = "GSSylelorSDK";

    /**
     * Stays 0 until the first snapshot and is never reset, so a purchase with no new snapshot
     * reports the previous value.
     */
    private static long curentMoney  = 0;

    public static void recordCurrentMoneyBeforePurchase()
    {
        curentMoney = getAllMoney();
    }

    // adds game state to the purchase data and forwards it
    public static void setPurchase(String purchaseJsonString)
    {
        try
        {
            // JSON that is not an object fails this cast (or decodes to null and fails the first
            // put), and the purchase is dropped without being forwarded.
            Map<String, Object> options = (Map<String, Object>) Utils.JSONDecode(purchaseJsonString);
            // These puts overwrite any keys of the same name already in the incoming JSON.
            options.put("events_before_purchase", getEventsBeforePurchase());
            options.put("trigger", getEventsTriggerPurchase());
            options.put("level", getLevel());
            options.put("friends", getTotalFriendNum());
            options.put("vip_level", getVIPLevel());
            options.put("decision_duration", getDecisionDuration());
            options.put("original_gold", curentMoney);
            options.remove("cmd");

            GSDataClientNative.setPurchase(Utils.JSONEncode(options));
        }
        catch (ClassCastException | NullPointerException e)
        {

        }
    }

    // native method
    public static native void sendRetrievePaymentSocket();
    public static native String getOnPauseJSON();
    public static native String getOnResumeJSON();
    public static native long getAllMoney();

    public static native String getEventsBeforePurchase();
    public static native String getEventsTriggerPurchase();
    public static native int getTotalFriendNum();
    public static native int getLevel();
    public static native int getVIPLevel();
    public static native int getDecisionDuration();
}
