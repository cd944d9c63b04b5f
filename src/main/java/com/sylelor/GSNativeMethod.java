/*
 * Gathers the static native methods that carry socket messages, notifications, scheme URLs and
 * localized strings between Java and native code, plus a lookup wrapper that can fall back to a
 * default.
 */
package com.sylelor;

public class GSNativeMethod {

    public static boolean s_UseNativeLocalizedString;
    public static String getSafeNativeLocalizedString(String strKey, String strDefault)
    {
        // The default is returned when the static flag is off or the native call throws; otherwise
        // the native result is returned as is, even if it is null.
        String strRet = strDefault;
        if (s_UseNativeLocalizedString == true)
        {
           try
           {
               strRet = getNativeLocalizedString(strKey);
           }
           catch (Exception e)
           {
               
           }
        }

        return strRet;
    }

    public static native void receiveSocketString(String msgString);
    public static native void notifyTargetSocketResult(String iResult);
    public static native void webViewParseSylelorScheme(String strUrl);
    public static native void postNotificationMessage(String strObserver);
    public static native void postNotificationMessageWithValue(String strObserver, String JSonString);
    public static native boolean getSocketIsOnline();

    public static native String getNeedDrt();
    public static native String getNativeLocalizedString(String strKey);
    public static native void sendSocketString(String msgString);
}
