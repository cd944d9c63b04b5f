/*
 * Reads an Intent that opened the app: its data Uri goes to the native scheme parser on the GL
 * thread, and a non-empty GCM_NOTIFY_ID extra is recorded as the notify ID.
 */
package com.sylelor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sylelor.activity.GameInstance;

/**
 * 處理開啟App的Intent: URL交給遊戲解析, 通知ID保存起來
 */
public class GSHandleUrlAndNotify {
    public static void processUrlData(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data != null) {
            final String url = data.toString();
            // The URL string is captured before the hop, so the native call runs on the engine's
            // GL thread.
            GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    GSNativeMethod.webViewParseSylelorScheme(url);
                }
            });
        }
        Bundle bd = intent.getExtras();
        if (bd != null) {
            String notifyIDString = bd.getString("GCM_NOTIFY_ID");
            if (notifyIDString != null && notifyIDString.length() > 0) {
                // The same ID is kept in both GameInstance and GSDeviceInfo.
                GameInstance.NOTIFY_ID_STRING = notifyIDString;
                GSDeviceInfo.setNotifyID(notifyIDString);
            }
        }
    }
}
