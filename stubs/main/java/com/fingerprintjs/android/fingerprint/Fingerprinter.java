/* Working replacement for the fingerprinting library's Fingerprinter (written from its caller): the
 * device id is the device's ANDROID_ID; a device without one gets a SHA-256 hex digest of its Build
 * fields. The id is computed on a background thread and delivered on the main looper. */
package com.fingerprintjs.android.fingerprint;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class Fingerprinter {

    private final Context context;
    private final Configuration configuration;

    Fingerprinter(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    public void getDeviceId(final Function1<? super DeviceIdResult, Unit> listener) {
        Thread worker = new Thread(() -> {
            final DeviceIdResult result = computeDeviceId();
            new Handler(Looper.getMainLooper()).post(() -> listener.invoke(result));
        }, "Fingerprinter");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Takes ANDROID_ID, or a SHA-256 hex digest of the Build fields when that is empty, and never
     * reads the configured version; the fingerprinting library instead picks its id source by
     * version and can draw it from the GSF ID or MediaDrm.
     */
    private DeviceIdResult computeDeviceId() {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException ignored) {
        }
        if (androidId == null) {
            androidId = "";
        }
        String deviceId = androidId.isEmpty() ? buildDigest() : androidId;
        return new DeviceIdResult(deviceId, androidId);
    }

    private static String buildDigest() {
        String source = String.join("|",
                String.valueOf(Build.MANUFACTURER), String.valueOf(Build.BRAND),
                String.valueOf(Build.MODEL), String.valueOf(Build.DEVICE),
                String.valueOf(Build.PRODUCT), String.valueOf(Build.BOARD),
                String.valueOf(Build.HARDWARE), String.valueOf(Build.FINGERPRINT));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
