/*
 * Turns on Firebase Analytics collection for the game's Context.
 */
package com.sylelor;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * 啟動Firebase Analytics
 */
public class GSFirebaseAnalytics {
    public static void start() {
        FirebaseAnalytics.getInstance(GSGameInstance.getSharedInstance().getContext()).setAnalyticsCollectionEnabled(true);
    }
}
