/*
 * Checks the device and install facts that GSDeviceInfo reports, by staging them in Robolectric
 * shadows and reading them back through direct static calls and GameRun.jni. deviceFacts sets
 * locale, screen qualifiers, build fields, SIM operator and time zone, launches with a
 * notification id extra, then reads language, country, tablet state, screen size, orientation,
 * push token and emulator state. installFacts stages an install-referrer broadcast, a light
 * sensor, package metadata, installer, installed packages, network state and signing info,
 * checking several facts both before and after they change. Emulator state settles asynchronously,
 * so deviceFacts polls the looper for it.
 */
package com.sylelor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.sylelor.nativegame.NativeGame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSigningInfo;

import java.security.MessageDigest;
import java.util.TimeZone;

import static com.sylelor.GameRun.jni;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device and install facts the game reads from GSDeviceInfo. */
@RunWith(RobolectricTestRunner.class)
public class GSDeviceFactsTest {

    /**
     * Application whose system services and package manager the shadows below are staged on.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceFacts() throws Exception {
        // An 800x1280 dp large screen at mdpi in zh-CN; at mdpi one dp is one pixel, so the real
        // size expected below is 800 by 1280 pixels.
        RuntimeEnvironment.setQualifiers("zh-rCN-sw600dp-w800dp-h1280dp-large-port-mdpi");
        ShadowBuild.setManufacturer("ABC");
        ShadowBuild.setModel("X1 Pro");
        ShadowBuild.setVersionRelease("13");
        ShadowBuild.setHardware("ranchu");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("45204");
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns")); // -3:30
        // America/St_Johns is UTC-3:30, and the expected "-3" shows the raw offset is reported in
        // whole hours with the half hour dropped.
        try {
            assertEquals("-3", jni(GSDeviceInfo.class, "getTimeZoneRawZone"));
        } finally {
            // The default zone is JVM-wide, so it is restored even when the assertion fails,
            // keeping later tests unaffected.
            TimeZone.setDefault(zone);
        }
        // Resets the cached emulator flag before launch so the result is not carried over from
        // another test.
        GSDeviceIdentityTest.setStatic("sIsEmulator", false);
        // The GCM_NOTIFY_ID extra on the launch intent is what getNotifyID returns further down.
        Activity game = GameRun.launch(new Intent(Intent.ACTION_MAIN).putExtra("GCM_NOTIFY_ID", "31")).get();

        assertEquals("AndroidPad", GSDeviceInfo.getDevice());
        assertTrue(GSDeviceInfo.getIsTablet());
        // Manufacturer, model and release joined with '+', and the space inside "X1 Pro" also
        // becomes '+'.
        assertEquals("ABC+X1+Pro+13", GSDeviceInfo.getDeviceName());
        assertEquals("13", GSDeviceInfo.getDeviceVersion());
        assertEquals("5.3.6", GSDeviceInfo.getGameVersion());
        assertEquals(app.getPackageName(), GSDeviceInfo.getContainerBundleID());
        assertEquals("com.sylelor.android.ongtrumpoker", GSDeviceInfo.getBundleID());
        // One recorded call shows the bundle id was asked of the game once, rather than read from
        // the package name checked just above.
        assertEquals(1, NativeGame.calls("GSDeviceInfo.getGameBundleID").size());
        assertEquals("zh", jni(GSDeviceInfo.class, "getLanguage"));
        assertEquals("CN", jni(GSDeviceInfo.class, "getCountryCode"));
        assertEquals("zh_CN", jni(GSDeviceInfo.class, "getCountry"));
        assertEquals("45204", jni(GSDeviceInfo.class, "getSimOperator"));
        assertArrayEquals(new float[]{800, 1280}, GSDeviceInfo.getScreenRealSize(), 0);
        // false requests sensor landscape, true requests fixed portrait.
        GSDeviceInfo.setOrientation(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        GSDeviceInfo.setOrientation(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
        assertEquals("31", jni(GSDeviceInfo.class, "getNotifyID"));
        ShadowLooper.idleMainLooper();
        assertTrue((String) jni(GSDeviceInfo.class, "getPushNotifyToken"), ((String) jni(GSDeviceInfo.class, "getPushNotifyToken")).startsWith("stand-in-fcm-token:"));
        // Polls for up to five seconds, idling the main looper every 10 ms, until the emulator
        // flag turns true; the assertion after the loop fails if it never does.
        for (long end = System.currentTimeMillis() + 5000; !GSDeviceInfo.getIsEmulator() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
        assertTrue(GSDeviceInfo.getIsEmulator());

        // Country rules beyond language: zh-HK is reported as zh_TW, and en-US as the bare
        // language, unlike zh_CN above.
        RuntimeEnvironment.setQualifiers("zh-rHK");
        assertEquals("zh_TW", jni(GSDeviceInfo.class, "getCountry"));
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertEquals("en", jni(GSDeviceInfo.class, "getCountry"));
    }

    @Test
    public void installFacts() throws Exception {
        // The referrer extra is URL-encoded; the JSON read back below holds decoded values, so %20
        // becomes a space.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=web%20ad&enc=4242"));
        // Lets the broadcast reach its receiver before the game is launched.
        ShadowLooper.idleMainLooper();
        // a phone: light sensor present, no emulator build
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        GSDeviceIdentityTest.setStatic("sIsEmulator", false);
        GameRun.launch();
        assertFalse(GSDeviceInfo.getIsEmulator());
        JSONObject referrer = new JSONObject(GSDeviceInfo.getInstallReferrerJson());
        assertEquals("web ad", referrer.getString("utm_source"));
        assertEquals("4242", referrer.getString("enc"));
        assertEquals("4242", jni(GSDeviceInfo.class, "getEncToken"));

        // With neither metadata key present the flags read false and 0; because the package info
        // is edited in place, the later reads show the new values without a relaunch.
        assertFalse(GSDeviceInfo.getEncIsDownloadFormSylelor());
        assertEquals(0, GSDeviceInfo.getEncIsDownloadFromThirdStore());
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo own = pm.getInternalMutablePackageInfo(app.getPackageName());
        own.applicationInfo.metaData.putInt("IsAPKDownloadFromSylelorEnc", 1);
        own.applicationInfo.metaData.putInt("IsThirdStore", 3);
        assertTrue(GSDeviceInfo.getEncIsDownloadFormSylelor());
        assertEquals(3, GSDeviceInfo.getEncIsDownloadFromThirdStore());

        assertFalse(GSDeviceInfo.getIsDownloadFromGooglePlay());
        // The Google Play check passes only once the installer is set; GSUpdateAPK reports that
        // same installer name.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        assertTrue(GSDeviceInfo.getIsDownloadFromGooglePlay());
        assertEquals("com.android.vending", GSUpdateAPK.getInstallerPackageName(app));

        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.game";
        pm.installPackage(other);
        // One character per package in query order: "0" for com.absent.game, which is not
        // installed, then "1" for com.other.game.
        assertEquals("01", jni(GSDeviceInfo.class, "getInstalledGamesfaGames", (Object) new String[]{"com.absent.game", "com.other.game"}));

        assertTrue((Boolean) jni(GSDeviceInfo.class, "checkInternetConnection"));
        // With every network cleared the connection check turns false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        assertFalse((Boolean) jni(GSDeviceInfo.class, "checkInternetConnection"));

        // Expected hash is SHA-1 over the signature bytes, Base64 with no line breaks; the signing
        // info is set on the mutable package info, so getSignedKeyHash sees it without a
        // reinstall.
        Signature signature = new Signature("30820102");
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(new Signature[]{signature});
        own.signingInfo = signingInfo;
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
        assertEquals(Base64.encodeToString(sha1, Base64.NO_WRAP), GSDeviceInfo.getSignedKeyHash());
    }
}
