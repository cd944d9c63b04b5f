/* Stand-in for the game's native library: Robolectric shadow of com.sylelor.GSNativeMethod's native methods (see NativeGame). */
package com.sylelor.nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Calls are only logged through NativeGame.record; the socket always reads as online, getNeedDrt
 * gives an empty string and getNativeLocalizedString returns its key unchanged.
 */
@Implements(com.sylelor.GSNativeMethod.class)
public class ShadowGSNativeMethod {
    @Implementation
    protected static void receiveSocketString(String msgString) {
        NativeGame.record("GSNativeMethod.receiveSocketString", msgString);
    }

    @Implementation
    protected static void notifyTargetSocketResult(String iResult) {
        NativeGame.record("GSNativeMethod.notifyTargetSocketResult", iResult);
    }

    @Implementation
    protected static void webViewParseSylelorScheme(String strUrl) {
        NativeGame.record("GSNativeMethod.webViewParseSylelorScheme", strUrl);
    }

    @Implementation
    protected static void postNotificationMessage(String strObserver) {
        NativeGame.record("GSNativeMethod.postNotificationMessage", strObserver);
    }

    @Implementation
    protected static void postNotificationMessageWithValue(String strObserver, String jsonString) {
        NativeGame.record("GSNativeMethod.postNotificationMessageWithValue", strObserver, jsonString);
    }

    @Implementation
    protected static boolean getSocketIsOnline() {
        NativeGame.record("GSNativeMethod.getSocketIsOnline");
        return true;
    }

    @Implementation
    protected static String getNeedDrt() {
        NativeGame.record("GSNativeMethod.getNeedDrt");
        return "";
    }

    @Implementation
    protected static String getNativeLocalizedString(String strKey) {
        NativeGame.record("GSNativeMethod.getNativeLocalizedString", strKey);
        return strKey;
    }

    @Implementation
    protected static void sendSocketString(String msgString) {
        NativeGame.record("GSNativeMethod.sendSocketString", msgString);
    }
}
