/*
 * Checks how GSDeviceInfo chooses, stores and reloads the device UUID and its source type (MAC,
 * FINGERPRINT or RND), along with the related ids. A process restart is simulated by clearing
 * GSDeviceInfo's static caches through reflection while SharedPreferences stay, so the next init
 * has to read the id back from preferences. The stored id is URL-safe Base64 under SP_KEY_UUID,
 * and expected values are name-based UUIDs of a MAC, an Android ID or another source string.
 */
package com.sylelor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.zentefen.ToolBox.CodeUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device identity: GSDeviceInfo.getUUID and the other ids, stored by GSAccount. */
@RunWith(RobolectricTestRunner.class)
public class GSDeviceIdentityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each test starts with empty UUID caches and an empty device id; restart alone leaves
     * sDeviceID set, so the second test clears it again itself where it needs to.
     */
    @Before
    public void newProcess() throws Exception {
        restart();
        setStatic("sDeviceID", "");
    }

    /** A new process: the UUID caches are empty again, the preferences stay. */
    static void restart() throws Exception {
        setStatic("sUUID", "");
        setStatic("sUUIDType", null);
    }

    /**
     * Writes a private static of GSDeviceInfo by name; a name that matches no declared field
     * throws NoSuchFieldException, and GSDeviceFactsTest relies on this too.
     */
    static void setStatic(String name, Object value) throws Exception {
        Field field = GSDeviceInfo.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Passing null leaves the wifi info with no MAC to read.
     */
    private void setWifiMac(String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * Version 3 (MD5) name-based UUID over the source string's default-charset bytes, the form the
     * expected ids take.
     */
    private static String nameUUID(String source) {
        return UUID.nameUUIDFromBytes(source.getBytes()).toString();
    }

    /**
     * Same encoding the preferences hold the id in: URL-safe Base64, no line wrap.
     */
    private static String urlSafe(String s) {
        return android.util.Base64.encodeToString(s.getBytes(), android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
    }

    @Test
    public void macUuidReplacesKnownInvalidOneAndIsReadBackAfterRestart() throws Exception {
        setWifiMac("aa:bb:cc:dd:ee:01");
        // Seeds a stored id that, per the assertions below, gets replaced by the MAC-based one,
        // with the new value written back.
        prefs().edit().putString(GSDeviceInfo.SP_KEY_UUID, urlSafe("0f607264-fc63-38a9-ab9e-13c65db7cd3c")).commit();
        GameRun.launch();

        String uuid = nameUUID("aa:bb:cc:dd:ee:01");
        assertEquals(uuid, GSDeviceInfo.getUUID());
        assertEquals("MAC", GSDeviceInfo.getUUIDType());
        assertEquals(urlSafe(uuid), prefs().getString(GSDeviceInfo.SP_KEY_UUID, null));
        // Half a second of looper time lets the delayed write of the AndroidFakeMacAddress flag
        // land before it is read as 1.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1, app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getInt("AndroidFakeMacAddress", 0));

        // Next start on a device whose MAC reads differently: the stored id stays, the machine id follows the MAC.
        restart();
        setWifiMac("aa:bb:cc:dd:ee:02");
        GameRun.launch();
        assertEquals(uuid, GSDeviceInfo.getUUID());
        assertEquals("MAC", GSDeviceInfo.getUUIDType());
        assertEquals(nameUUID("aa:bb:cc:dd:ee:02"), GSDeviceInfo.getMachineUUID());
        // The other UUID follows wlan0's MAC as CodeUtility reads it, and falls back to the stored
        // UUID when that read is null.
        String wlan0 = CodeUtility.getWifiMacAddress();
        assertEquals(wlan0 == null ? uuid : nameUUID(wlan0), GSDeviceInfo.getAnotherUUID());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("a1b2c3d4", GSDeviceInfo.getAndroidID());
        assertEquals(nameUUID("unknown"), GSDeviceInfo.getSerialID()); // Build.SERIAL as apps see it
    }

    @Test
    public void withoutMacUuidComesFromFingerprintElseRandom() throws Exception {
        setWifiMac(null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "f00d");
        // initDeviceID fills sDeviceID asynchronously; polling for up to five seconds keeps the
        // launch below from racing it.
        GSDeviceInfo.initDeviceID(app);
        long end = System.currentTimeMillis() + 5000;
        Field deviceId = GSDeviceInfo.class.getDeclaredField("sDeviceID");
        deviceId.setAccessible(true);
        while (((String) deviceId.get(null)).isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        GameRun.launch();
        // With no MAC, the id is derived from the Android ID "f00d" set above.
        assertEquals(nameUUID("f00d"), GSDeviceInfo.getUUID());
        assertEquals("FINGERPRINT", GSDeviceInfo.getUUIDType());

        // No fingerprint either: a random id, kept across a restart.
        prefs().edit().clear().commit();
        restart();
        // The device id is cleared along with the preferences, so no fingerprint is left and init
        // falls back to a random id.
        setStatic("sDeviceID", "");
        GSDeviceInfo.init();
        String random = GSDeviceInfo.getUUID();
        assertEquals("RND", GSDeviceInfo.getUUIDType());
        // The second restart must read the random id back from preferences; a freshly drawn value
        // would fail the equality.
        restart();
        GSDeviceInfo.init();
        assertEquals(random, GSDeviceInfo.getUUID());
        assertEquals("RND", GSDeviceInfo.getUUIDType());

        // A stored value that is no UUID is replaced, and the replacement is kept across a restart.
        prefs().edit().putString(GSDeviceInfo.SP_KEY_UUID, urlSafe("bad id!")).commit();
        restart();
        GSDeviceInfo.init();
        String replaced = GSDeviceInfo.getUUID();
        assertNotEquals("bad id!", replaced);
        // 36 lowercase hex digits and dashes, the text shape of a UUID.
        assertTrue(replaced, replaced.matches("[-0-9a-f]{36}"));
        restart();
        GSDeviceInfo.init();
        assertEquals(replaced, GSDeviceInfo.getUUID());
    }
}
