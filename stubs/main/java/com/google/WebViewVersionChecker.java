/* Working replacement for the WebView version checker (written from its callers): reads the
 * current WebView package's version, tells whether it is a major version 53 build (the WebView
 * release whose built-in Certificate Transparency data expired and broke HTTPS loads), whether the
 * Play Store (com.android.vending) is installed, and opens the store page of the WebView package. */
package com.google;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

public final class WebViewVersionChecker {

    public static final String DEFAULT_WEBVIEW_PACKAGE = "com.google.android.webview";
    public static final String PLAY_STORE_PACKAGE = "com.android.vending";
    private static final int CT_PROBLEM_MAJOR_VERSION = 53;

    private WebViewVersionChecker() {
    }

    /** The WebView package the system currently uses, or null if it cannot be told. */
    private static PackageInfo getCurrentWebViewPackage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                return WebView.getCurrentWebViewPackage();
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /** The current WebView package, else the installed com.google.android.webview, else null. */
    private static PackageInfo getWebViewPackage(Context context) {
        PackageInfo info = getCurrentWebViewPackage();
        if (info == null && context != null) {
            try {
                info = context.getPackageManager().getPackageInfo(DEFAULT_WEBVIEW_PACKAGE, 0);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return info;
    }

    /** The major version of a version name such as "53.0.2785.124", or -1. */
    private static int majorVersion(String versionName) {
        if (versionName == null) {
            return -1;
        }
        int end = 0;
        while (end < versionName.length() && Character.isDigit(versionName.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return -1;
        }
        try {
            return Integer.parseInt(versionName.substring(0, end));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean hasCTProblem(PackageInfo webViewPackage) {
        return webViewPackage != null && majorVersion(webViewPackage.versionName) == CT_PROBLEM_MAJOR_VERSION;
    }

    public static boolean currentWebViewHasCTProblem() {
        return hasCTProblem(getCurrentWebViewPackage());
    }

    public static boolean hasPlayStore(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the WebView package's store page: the store app if present, else the web page. */
    public static void invokePlayStoreToUpdateWebView(Context context) {
        PackageInfo info = getWebViewPackage(context);
        String packageName = info != null && info.packageName != null ? info.packageName : DEFAULT_WEBVIEW_PACKAGE;
        int flags = context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)).addFlags(flags));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)).addFlags(flags));
        }
    }
}
