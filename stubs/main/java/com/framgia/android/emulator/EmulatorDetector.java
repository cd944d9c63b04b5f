/* Working replacement for the EmulatorDetector library (written from its caller): checks the Build
 * properties emulators are known by and, if asked, the telephony network operator name. The check
 * runs on a background thread and the result is delivered on the main looper. */
package com.framgia.android.emulator;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

public final class EmulatorDetector {

    public interface OnEmulatorDetectorListener {
        void onResult(boolean isEmulator);
    }

    private static final String TAG = "EmulatorDetector";

    private final Context context;
    private boolean checkTelephony;
    private boolean debug;

    private EmulatorDetector(Context context) {
        this.context = context;
    }

    public static EmulatorDetector with(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        return new EmulatorDetector(context);
    }

    public EmulatorDetector setCheckTelephony(boolean checkTelephony) {
        this.checkTelephony = checkTelephony;
        return this;
    }

    public EmulatorDetector setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public void detect(final OnEmulatorDetectorListener listener) {
        Thread worker = new Thread(() -> {
            final boolean result = detect();
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onResult(result));
            }
        }, TAG);
        worker.setDaemon(true);
        worker.start();
    }

    /** Runs the checks on the calling thread. */
    private boolean detect() {
        // Only Build fields and, when enabled, the network operator name are checked here; the
        // EmulatorDetector library also looks for emulator files, QEMU properties, known device
        // ids, phone numbers and IMSI values, and emulator packages, so a device it would flag can
        // pass this check.
        boolean result = checkBuild() || (checkTelephony && checkOperatorName());
        log("result: " + result);
        return result;
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    private boolean checkBuild() {
        String fingerprint = lower(Build.FINGERPRINT);
        String model = lower(Build.MODEL);
        String manufacturer = lower(Build.MANUFACTURER);
        String brand = lower(Build.BRAND);
        String device = lower(Build.DEVICE);
        String product = lower(Build.PRODUCT);
        String hardware = lower(Build.HARDWARE);
        boolean emulator = fingerprint.startsWith("generic")
                || fingerprint.startsWith("unknown")
                || model.contains("google_sdk")
                || model.contains("emulator")
                || model.contains("android sdk built for x86")
                || manufacturer.contains("genymotion")
                || (brand.startsWith("generic") && device.startsWith("generic"))
                || product.equals("sdk")
                || product.equals("google_sdk")
                || product.equals("sdk_x86")
                || product.equals("vbox86p")
                || hardware.equals("goldfish")
                || hardware.equals("ranchu")
                || hardware.equals("vbox86");
        log("build check: " + emulator + " (" + Build.FINGERPRINT + ", " + Build.MODEL + ", "
                + Build.PRODUCT + ", " + Build.HARDWARE + ")");
        return emulator;
    }

    private boolean checkOperatorName() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return false;
            }
            String operator = tm.getNetworkOperatorName();
            boolean emulator = operator != null && operator.equalsIgnoreCase("android");
            log("telephony check: " + emulator + " (operator " + operator + ")");
            return emulator;
        } catch (RuntimeException e) {
            log("telephony check failed: " + e);
            return false;
        }
    }

    private void log(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }
}
