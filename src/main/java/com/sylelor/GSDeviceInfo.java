/*
 * Collects device, install and build facts for the game and reports them to a backend. init loads
 * stored account data through GSAccount and discards one specific stored UUID so that a new one is
 * derived. It then sets an emulator flag from a light-sensor check and from an asynchronous
 * EmulatorDetector callback. getUUID returns a cached value, else the stored preference value,
 * else a name-based UUID built from the Wi-Fi MAC, the fingerprint device ID or a random UUID.
 * initDeviceID and fetchFCMPushNotifyToken fill static fields asynchronously, so readers that run
 * before their callbacks get empty strings. reportAppOpen combines these values into two
 * fire-and-forget HTTP GET requests.
 */
package com.sylelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Display;
import android.webkit.WebView;

import com.fingerprintjs.android.fingerprint.Configuration;
import com.fingerprintjs.android.fingerprint.DeviceIdResult;
import com.fingerprintjs.android.fingerprint.Fingerprinter;
import com.fingerprintjs.android.fingerprint.FingerprinterFactory;
import com.framgia.android.emulator.EmulatorDetector;
import com.zentefen.ToolBox.Base64Coder;
import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.ToolBox.GameRandom;
import com.zentefen.ToolBox.ZenteFenInstallReferrer;
import com.zentefen.ToolBox.R;
import com.google.WebViewVersionChecker;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj_gs.android.http.AsyncHttpClient;
import com.loopj_gs.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public class GSDeviceInfo {

    /**
     * Preference key for the UUID; getUUID decodes its value with Base64Coder in the alternate map
     * type, so the stored form is encoded rather than the plain UUID string.
     */
    public static final String SP_KEY_UUID = "u";
    /**
     * Preference key for how the UUID was derived: "MAC", "FINGERPRINT" or "RND" as set in
     * getUUID, or an empty string when nothing was written.
     */
    public static final String SP_KEY_UUID_TYPE = "uuidType";

    /**
     * Cached UUID; an empty value means not yet computed, so getUUID keeps resolving it until one
     * path produces a value.
     */
    private static String sUUID = "";
    /**
     * null means the type has not been read yet; getUUIDType loads it once from preferences, while
     * getUUID overwrites it whenever it derives a new UUID.
     */
    private static String sUUIDType = null;
    /**
     * Fingerprint device ID written by initDeviceID's callback; while it is empty, UUID derivation
     * skips the fingerprint source and falls through to a random UUID.
     */
    private static String sDeviceID = "";
    /**
     * FCM registration token; only set after fetchFCMPushNotifyToken's task completes
     * successfully.
     */
    private static String sNNotifyToken = "";
    private static String sNotifyID = "";
    /**
     * Cache for getSignedKeyHash; empty means not computed yet or the computation threw.
     */
    private static String sSignedKeyHash = "";
    /**
     * Emulator flag that can only become true: both checks in init OR into it and nothing resets
     * it.
     */
    private static boolean sIsEmulator = false;

    public static void init() {
        GSAccount.loadDeviceAndAccountInfo();
        // A known invalid UUID is discarded and regenerated
        if (getUUID().equalsIgnoreCase("0f607264-fc63-38a9-ab9e-13c65db7cd3c")) {
            // The stored value and the in-memory cache are both cleared before account data is
            // loaded again, so getUUID cannot hand back the old value from either place.
            getSharedPreferences().edit().putString(SP_KEY_UUID, "").commit();
            sUUID = "";
            GSAccount.loadDeviceAndAccountInfo();

            // new Handler() binds to the calling thread's Looper, so init must run on a thread
            // that has one; after 500 ms the AndroidFakeMacAddress integer is set to 1 in the
            // Cocos2dxPrefsFile preferences.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity activity = GSGameInstance.getSharedInstance().getActivity();
                    SharedPreferences cocos2dx_settings = activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = cocos2dx_settings.edit();
                    editor.putInt("AndroidFakeMacAddress", 1);
                    editor.apply();
                }
            }, 500);
        }

        try {
            // A missing light sensor counts as an emulator signal; any exception, including a null
            // activity, leaves the flag unchanged.
            SensorManager sm = ((SensorManager) GSGameInstance.getSharedInstance().getActivity().getSystemService(Context.SENSOR_SERVICE));
            if (sm != null) {
                Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_LIGHT);
                if (sensor == null) {
                    sIsEmulator = true;
                }
            }
        } catch (Exception ignored) {
        }

        // The detector reports asynchronously, so getIsEmulator can still return false if it is
        // read before this callback. OR-ing keeps an earlier true from the sensor check.
        EmulatorDetector.with(GSGameInstance.getSharedInstance().getContext())
                .setCheckTelephony(true)
                .setDebug(false)
                .detect(new EmulatorDetector.OnEmulatorDetectorListener() {
                    @Override
                    public void onResult(boolean isEmulator) {
                        sIsEmulator = sIsEmulator || isEmulator;
                    }
                });

    }

    /**
     * Preferences file named after the app's package name; it holds both UUID keys used in this
     * class.
     */
    public static SharedPreferences getSharedPreferences() {
        return GSGameInstance.getSharedInstance().getContext().getSharedPreferences(getContainerBundleID(), Context.MODE_PRIVATE);
    }

    /**
     * Param must be a String[] of at least three entries; a wrong type or a short array is silently
     * ignored.
     */
    private static void needUpdateGame(Object param) {
        try {
            String[] adapter = (String[]) param;
            String title = adapter[0];
            String message = adapter[1];
            String url = adapter[2];

            // The dialog has to be shown on the UI thread, so the three parsed strings are
            // captured by the posted runnable.
            GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    GSUpdateAPK.showNeedUpdateDialog(title, message, url, GSGameInstance.getSharedInstance().getContext());
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the language code, except that Chinese is normalised. If language plus country
     * contains CN the result is zh_CN, otherwise zh_TW; for example language zh with country HK
     * gives zhHK, which becomes zh_TW. Errors give an empty string.
     */
    private static String getCountry() {
        String country = "";
        try {
            country = getLanguage();
            if (country.indexOf("zh") >= 0) {
                if ((country + getCountryCode()).indexOf("CN") >= 0) {
                    country = "zh_CN";
                } else {
                    country = "zh_TW";
                }
            }
        } catch (Exception ignored) {
        }
        return country;
    }

    /**
     * From Android N the first locale's bare language code is used, e.g. zh. Earlier versions use
     * locale.toString(), which can include the country (zh_CN); getCountry's substring checks cope
     * with both forms.
     */
    private static String getLanguage() {
        String language = "";
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                language = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
            } else {
                language = Resources.getSystem().getConfiguration().locale.toString();
            }
        } catch (Exception ignored) {
        }
        return language;
    }

    /**
     * Country of the first system locale, or of the single legacy locale before Android N; empty
     * on any error.
     */
    private static String getCountryCode() {
        String countryCode = "";
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                countryCode = Resources.getSystem().getConfiguration().getLocales().get(0).getCountry();
            } else {
                countryCode = Resources.getSystem().getConfiguration().locale.getCountry();
            }
        } catch (Exception ignored) {
        }
        return countryCode;
    }

    /**
     * Native value; unlike getContainerBundleID it does not come from the Android package name.
     */
    public native static String getGameBundleID();

    /**
     * versionName of the installed package; an empty string if the package lookup throws.
     */
    public static String getGameVersion() {
        String versionName = "";
        try {
            Context context = GSGameInstance.getSharedInstance().getContext();
            final String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (Exception ignored) {
        }
        return versionName;
    }

    public static String getBundleID() {
        return getGameBundleID();
    }

    public static String getContainerBundleID() {
        String bundleID = "";
        try {
            bundleID = GSGameInstance.getSharedInstance().getContext().getPackageName();
        } catch (Exception ignored) {
        }
        return bundleID;
    }

    /**
     * Fingerprinter returns its result asynchronously into sDeviceID, so this must be called
     * before getUUID for the fingerprint source to be available. Below Lollipop nothing is set.
     */
    public static void initDeviceID(final Context context) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Fingerprinter fp = FingerprinterFactory.getInstance(context.getApplicationContext(), new Configuration(3));
                fp.getDeviceId(new Function1<DeviceIdResult, Unit>() {
                    @Override
                    public Unit invoke(DeviceIdResult deviceIdResult) {
                        sDeviceID = deviceIdResult.getDeviceId();
                        return null;
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Resolution order is the cached sUUID, then the stored encoded value, then a freshly derived
     * one. Derived values are MD5 name-based (version 3) UUIDs of the source string, so the same
     * MAC or fingerprint always maps to the same UUID.
     */
    public static String getUUID() {
        try {
            if (sUUID.length() > 0) {
                return sUUID;
            }

            SharedPreferences sharedPreferences = getSharedPreferences();
            String storeUUID = sharedPreferences.getString(SP_KEY_UUID, null);
            // No stored value: use the Wi-Fi MAC when one is returned, else the fingerprint ID,
            // else a random UUID, and record which source was used.
            if (null == storeUUID || storeUUID.length() == 0) {
                String macStr = getMacAddress();
                if (null != macStr && macStr.length() > 0) {
                    sUUIDType = "MAC";
                } else {
                    //Try uuid fingerprint
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && !sDeviceID.isEmpty()) {
                        macStr = sDeviceID;
                        sUUIDType = "FINGERPRINT";
                    } else {
                        //System generate
                        UUID uuid = UUID.randomUUID();
                        macStr = uuid.toString();
                        sUUIDType = "RND";
                    }
                }

                sUUID = UUID.nameUUIDFromBytes(macStr.getBytes()).toString();

                // This branch writes only the type key; GSAccount stores the UUID itself.
                sharedPreferences.edit().putString(SP_KEY_UUID_TYPE, sUUIDType).commit();
            } else {
                // Base64Coder holds its map type in static state; the alternate alphabet is
                // switched on only for this decode and reset right after, so other users of the
                // coder keep the default mapping.
                Base64Coder.setMapType(true);
                sUUID = Base64Coder.decodeString(storeUUID);

                Base64Coder.setMapType(false);

                //Use custom type then check format want to conform uuid.
                String pattern = "[^-A-Za-z0-9]";
                // A decoded value containing anything other than letters, digits and hyphens is
                // treated as corrupt. The stored key is cleared and a UUID is derived again from
                // the same three sources.
                Pattern r = Pattern.compile(pattern);
                Matcher m = r.matcher(sUUID);

                if (m.find()) {
                    sharedPreferences.edit().putString(SP_KEY_UUID, "").apply();

                    String macStr = getMacAddress();
                    if (null != macStr && macStr.length() > 0) {
                        sUUIDType = "MAC";
                    } else {
                        //Try uuid fingerprint
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && !sDeviceID.isEmpty()) {
                            macStr = sDeviceID;
                            sUUIDType = "FINGERPRINT";
                        } else {
                            //System generate
                            UUID uuid = UUID.randomUUID();
                            macStr = uuid.toString();
                            sUUIDType = "RND";
                            sharedPreferences.edit().putString(SP_KEY_UUID_TYPE, sUUIDType).commit();
                        }
                    }

                    sUUID = UUID.nameUUIDFromBytes(macStr.getBytes()).toString();
                }
            }
        } catch (Exception ignored) {
        }

        return sUUID;
    }

    /**
     * Returns the type getUUID already set in memory; otherwise it reads the stored type once,
     * defaulting to an empty string.
     */
    public static String getUUIDType() {
        if (sUUIDType != null) {
            return sUUIDType;
        }

        sUUIDType = getSharedPreferences().getString(SP_KEY_UUID_TYPE, "");

        return sUUIDType;
    }

    /**
     * Uses the same source order as getUUID but never caches or stores the result. With neither a
     * MAC nor a fingerprint, each call returns a different UUID.
     */
    public static String getMachineUUID() {
        String macStr = getMacAddress();
        if (null != macStr && macStr.length() > 0) {
        } else {
            //Try uuid fingerprint
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && !sDeviceID.isEmpty()) {
                macStr = sDeviceID;
            } else {
                //System generate
                UUID uuid = UUID.randomUUID();
                macStr = uuid.toString();
            }
        }

        return UUID.nameUUIDFromBytes(macStr.getBytes()).toString();
    }

    /**
     * Defaults to getUUID, so a failed or null Wi-Fi MAC lookup (a null makes getBytes throw)
     * still returns the main UUID.
     */
    public static String getAnotherUUID() {

        String uuid = getUUID();
        try {

            uuid = UUID.nameUUIDFromBytes(CodeUtility.getWifiMacAddress().getBytes()).toString();

        } catch (Exception ignored) {
        }
        return uuid;
    }

    /**
     * Reads Build.SERIAL by reflection and returns a name-based UUID of its lower-cased value; the
     * result is empty if the field is missing or cannot be read.
     */
    public static String getSerialID() {
        String serial_id = "";
        try {
            Field field = android.os.Build.class.getField("SERIAL");
            serial_id = field.get(null).toString();
            serial_id = UUID.nameUUIDFromBytes(serial_id.toLowerCase(Locale.US).getBytes()).toString();

        } catch (Exception ignored) {
        }
        return serial_id;
    }

    /**
     * Reports "AndroidPad" only when CodeUtility.isPad says so; any failure keeps the phone value.
     */
    public static String getDevice() {
        String device = "AndroidPhone";
        try {
            if (CodeUtility.isPad(GSGameInstance.getSharedInstance().getContext())) {
                device = "AndroidPad";
            }
        } catch (Exception ignored) {
        }
        return device;
    }

    public static String getDeviceVersion() {
        String sysVersion = "";
        try {
            sysVersion = android.os.Build.VERSION.RELEASE;
        } catch (Exception ignored) {
        }
        return sysVersion;
    }

    /**
     * Joins manufacturer, model and release with spaces and URL-encodes them, so "maker model 13"
     * becomes "maker+model+13". The result can go straight into the query strings built by
     * reportAppOpen.
     */
    public static String getDeviceName() {
        String deviceTitle = "";
        try {
            deviceTitle = String.format("%s %s %s", android.os.Build.MANUFACTURER, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE);
            deviceTitle = URLEncoder.encode(deviceTitle, "UTF-8");
        } catch (Exception ignored) {
        }
        return deviceTitle;
    }

    /**
     * The token arrives asynchronously; a failed task leaves the previous token in place.
     */
    public static void fetchFCMPushNotifyToken() {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }

                            // Get new FCM registration token
                            sNNotifyToken = task.getResult();
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    private static String getPushNotifyToken() {
        return sNNotifyToken;
    }

    /**
     * Returns the "enc" entry of the install referrer map; HashMap.get yields null when that key
     * is absent.
     */
    private static String getEncToken() {
        String encToken = "";
        try {
            HashMap<String, String> installReferrerMap = ZenteFenInstallReferrer.getInstallReferrerValues(GSGameInstance.getSharedInstance().getContext());
            encToken = installReferrerMap.get("enc");
        } catch (Exception ignored) {
        }
        return encToken;
    }

    public static void setNotifyID(String notifyIDStr) {
        sNotifyID = notifyIDStr;
    }

    public native static void clearNotifyID();

    private static String getNotifyID() {
        return sNotifyID;
    }

    /**
     * From Android Q it returns true as soon as any network reports capabilities. Earlier versions
     * need a NetworkInfo that is connected and in the CONNECTED state. No match, or an exception,
     * gives false.
     */
    private static boolean checkInternetConnection() {
        Context context = GSGameInstance.getSharedInstance().getContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // ARE WE CONNECTED TO THE NET
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network[] networks = connectivityManager.getAllNetworks();
                NetworkCapabilities networkCapabilities;
                for (Network network : networks) {
                    networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    if (null != network && null != networkCapabilities) {
                        return true;
                    }
                }
            } else {
                NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();
                for (NetworkInfo networkInfo : infos) {
                    if (networkInfo != null && networkInfo.isConnected()) {
                        if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Delegates to GSUpdateAPK; any exception counts as not installed from Google Play.
     */
    public static boolean getIsDownloadFromGooglePlay() {
        boolean ret = false;
        try {
            Context context = GSGameInstance.getSharedInstance().getContext();
            ret = GSUpdateAPK.checkIsDownloadFromGooglePlay(context);
        } catch (Exception ignored) {
        }
        return ret;
    }

    /**
     * Reads an integer manifest metadata flag. Bundle.getInt returns 0 for a missing key, so only
     * an explicit 1 gives true.
     */
    public static boolean getEncIsDownloadFormSylelor() {
        boolean ret = false;
        Context context = GSGameInstance.getSharedInstance().getContext();

        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            String isFromSylelorEnc = Integer.toString(bundle.getInt("IsAPKDownloadFromSylelorEnc"));

            if (isFromSylelorEnc != null) {
                if (isFromSylelorEnc.compareTo("1") == 0) {
                    ret = true;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Returns the IsThirdStore metadata integer; 0 when the key is absent or the package lookup
     * fails.
     */
    public static int getEncIsDownloadFromThirdStore() {
        int ret = 0;
        Context context = GSGameInstance.getSharedInstance().getContext();

        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            ret = bundle.getInt("IsThirdStore");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            ret = 0;
        }
        return ret;
    }

    public static String getAndroidID() {

        String androidID = "";
        try {
            androidID = Settings.Secure.getString(GSGameInstance.getSharedInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
        }
        return androidID;
    }

    /**
     * Returns an empty string when the Wi-Fi service lookup throws or the fallback is null. It
     * returns null when reading the connection info throws, so callers test for both null and
     * length.
     */
    private static String getMacAddress() {
        String retStr = "";

        WifiManager wifiMan;
        try {
            wifiMan = (WifiManager) GSGameInstance.getSharedInstance().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        } catch (Exception ignored) {
            return retStr;
        }

        String macAddress = "";
        if (wifiMan != null) {
            try {
                WifiInfo wifiInf = wifiMan.getConnectionInfo();
                macAddress = wifiInf.getMacAddress();
            } catch (Exception ignored) {
                macAddress = null;
            }
        }
        try {
            // When the framework reports this fixed address, the value from
            // CodeUtility.getWifiMacAddress is used instead.
            if (null != macAddress && macAddress.equals("02:00:00:00:00:00")) {
                String str = CodeUtility.getWifiMacAddress();
                if (null == str) {
                    return retStr;
                } else {
                    macAddress = str;
                }
            }
        } catch (Exception ignored) {
        }

        retStr = macAddress;

        return retStr;
    }

    /**
     * The raw offset excludes daylight saving, and the conversion truncates toward zero: +05:30
     * (19,800,000 ms) gives "5" and -03:30 gives "-3".
     */
    private static String getTimeZoneRawZone() {
        TimeZone defaultTZ = TimeZone.getDefault();
        int rawOffsetMilliseconds = defaultTZ.getRawOffset();
        long offsetHours = TimeUnit.HOURS.convert(rawOffsetMilliseconds, TimeUnit.MILLISECONDS);
        return String.valueOf(offsetHours);
    }

    private static String getIMEI() {
        String imei = "";
        return imei;
    }

    /**
     * Guards against both a missing TelephonyManager and a null operator, so the result is a
     * string even when no SIM is present.
     */
    private static String getSimOperator() {
        String simOperator = "";
        try {
            TelephonyManager tMgr = (TelephonyManager) GSGameInstance.getSharedInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
            simOperator = tMgr != null ? tMgr.getSimOperator() : "";
            simOperator = simOperator != null ? simOperator : "";
        } catch (Exception ignored) {
        }
        return simOperator;
    }

    /**
     * Reflects the light-sensor check plus whatever detector result has arrived so far.
     */
    public static boolean getIsEmulator() {

        return sIsEmulator;
    }

    private native static int getNativeIsContainer();

    public static int getIsContainer() {
        return getNativeIsContainer();
    }

    private native static int getNativeGameNumber();

    public static int getGameNumber() {
        return getNativeGameNumber();
    }

    /**
     * Landscape uses the sensor variant, so either landscape rotation is allowed; portrait is
     * fixed to one orientation.
     */
    public static void setOrientation(boolean isVertical) {
        if (isVertical) {
            GSGameInstance.getSharedInstance().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            GSGameInstance.getSharedInstance().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * Full display size in pixels, including system decoration areas, returned as {width, height}.
     */
    public static float[] getScreenRealSize() {
        Display display = GSGameInstance.getSharedInstance().getActivity().getWindowManager().getDefaultDisplay();
        Point realSize = new Point();
        display.getRealSize(realSize);
        float[] sizeArray = new float[2];
        sizeArray[0] = realSize.x;
        sizeArray[1] = realSize.y;
        return sizeArray;
    }

    /**
     * Serialises the install referrer map to a JSON string; empty if the map cannot be fetched or
     * converted.
     */
    public static String getInstallReferrerJson() {
        String ret = "";
        try {
            HashMap<String, String> installReferrerMap = ZenteFenInstallReferrer.getInstallReferrerValues(GSGameInstance.getSharedInstance().getContext());
            JSONObject obj = new JSONObject(installReferrerMap);
            ret = obj.toString();
        } catch (Exception ignored) {
        }
        return ret;
    }

    /**
     * Builds and shows a dialog, so it must run on the UI thread. The dialog appears only when the
     * checker reports the WebView problem and cannot be cancelled by back press. Its positive
     * label depends on Play Store presence, but both labels call invokePlayStoreToUpdateWebView,
     * and the negative button just dismisses.
     */
    public static void chectWebViewInfo() {

        final Context context = GSGameInstance.getSharedInstance().getContext();

        if (WebViewVersionChecker.currentWebViewHasCTProblem()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String storeNameString;
            if (WebViewVersionChecker.hasPlayStore(context) == true) {
                storeNameString = context.getString(R.string.zentefen_game_update_android_system_webview_google_play);
            } else {
                storeNameString = context.getString(R.string.zentefen_game_update_android_system_webview_manually);
            }

            builder.setMessage(context.getString(R.string.zentefen_game_update_android_system_webview)).setCancelable(
                    false).setPositiveButton(storeNameString,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            WebViewVersionChecker.invokePlayStoreToUpdateWebView(context);
                        }
                    }).setNegativeButton(context.getString(R.string.zentefen_game_update_android_system_webview_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Returns one character per requested package, in input order: 1 if installed, else 0. For
     * example ["a.b", "c.d"] with only c.d installed gives "01". The parameter must be a String[];
     * any other type throws ClassCastException.
     */
    private static String getInstalledGamesfaGames(Object paramValue) {
        String[] tempAry = (String[]) paramValue;
        List<String> packageIdList = Arrays.asList(tempAry);
        List<ApplicationInfo> installedApplication = GSGameInstance.getSharedInstance().getContext().getPackageManager().
                getInstalledApplications(PackageManager.GET_META_DATA);
        String retStr = "";
        for (int i = 0; i < packageIdList.size(); i++) {
            String packageName = String.valueOf(packageIdList.get(i));
            Boolean isFind = false;
            for (ApplicationInfo application : installedApplication) {
                if (packageName.equals(application.packageName)) {
                    isFind = true;
                }
            }
            retStr = retStr + (isFind ? "1" : "0");
        }
        return retStr;
    }

    /**
     * Enables remote debugging for every WebView in the process; the call is posted to the UI
     * thread.
     */
    public static void setWebContentsDebuggingEnabled() {
        GSGameInstance.getSharedInstance().runOnUIThread(
                new Runnable() {
                    @Override
                    public void run() {
                        WebView.setWebContentsDebuggingEnabled(true);
                    }
                });
    }

    /**
     * Reads the isTablet boolean resource, which can disagree with getDevice because that method
     * asks CodeUtility.isPad instead.
     */
    public static boolean getIsTablet() {
        return GSGameInstance.getSharedInstance().getActivity().getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Runs on the UI thread and sends two GET reports to urlStr: one with device, install and
     * memory details, and one with the advertising ID fetched on a background thread.
     */
    public static void reportAppOpen(final String urlStr) {

        GSGameInstance.getSharedInstance().runOnUIThread(
                () -> {
                    final Context context = GSGameInstance.getSharedInstance().getContext();

                    String checkEnc;
                    try {
                        ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                        Bundle bundle = app.metaData;
                        // A CustomENC value of 0, which includes a missing key, is sent as an
                        // empty enc parameter.
                        checkEnc = Integer.toString(bundle.getInt("CustomENC"));

                        if (checkEnc != null) {
                            if (checkEnc.compareTo("0") == 0) {
                                checkEnc = "";
                            }
                        } else {
                            checkEnc = "";
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();

                        checkEnc = "";
                    }

                    int tempTotalRam = CodeUtility.getTotalMemory_();
                    String isDownloadFormSylelorEnc = "";
                    // Priority order: the manifest download flag wins, then Google Play detection
                    // gives 1, and anything else gives 2.
                    isDownloadFormSylelorEnc = getEncIsDownloadFormSylelor() ? "7168" : getIsDownloadFromGooglePlay() ? "1" : "2";

                    // urlStr is concatenated into the format pattern itself. Values are inserted
                    // without encoding, except the device name, which getDeviceName has already
                    // URL-encoded.
                    String preGetDevice = String.format(urlStr + "/main/pregetdevice.php?uuid=%s&uuid2=%s&bundleID=%s&client_ver=%s&os=Android&device=%s&enc=%s&androidID=%s&rand=%d&totalRam=%d&isGooglePlay=%d&installer=%s&isApk=%s&uuidType=%s&afID=%s",
                            GSDeviceInfo.getUUID(),
                            GSDeviceInfo.getAnotherUUID(),
                            GSDeviceInfo.getContainerBundleID(),
                            GSDeviceInfo.getGameVersion(),
                            GSDeviceInfo.getDeviceName(),
                            checkEnc, CodeUtility.getAndroidID(context),
                            GameRandom.getIntRandomZeroTo(10000), tempTotalRam,
                            GSUpdateAPK.checkIsDownloadFromGooglePlay(context) ? 1 : 0,
                            GSUpdateAPK.getInstallerPackageName(context),
                            isDownloadFormSylelorEnc,
                            GSDeviceInfo.getUUIDType(),
                            GSAppsFlyer.s_custcustomerIDomerID
                    );

                    final String checkEncStr = checkEnc;
                    AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
                    mAsyncHttpClient.setTimeout(8000);
                    // Fire-and-forget: the empty handler ignores both the response and any
                    // failure, and the timeout is 8 seconds.
                    mAsyncHttpClient.get(preGetDevice, new AsyncHttpResponseHandler() {
                    });

                    // AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main
                    // thread, so the second report is built and sent from a new thread.
                    new Thread(new Runnable() {
                        public void run() {
                            AdvertisingIdClient.Info adInfo = null;
                            String adID = "";

                            try {
                                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                            } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                            }
                            // Any of the caught Play services failures leaves adInfo null, so
                            // AD_ID is sent empty.
                            if (adInfo != null) {
                                adID = adInfo.getId();
                            } else {
                                adID = "";
                            }
                            String preGetADID = String.format(urlStr + "/main/preget_adID.php?uuid=%s&uuid2=%s&bundleID=%s&client_ver=%s&os=Android&device=%s&enc=%s&androidID=%s&AD_ID=%s&rand=%d&uuidType=%s",
                                    GSDeviceInfo.getUUID(),
                                    GSDeviceInfo.getAnotherUUID(),
                                    GSDeviceInfo.getContainerBundleID(),
                                    GSDeviceInfo.getGameVersion(),
                                    GSDeviceInfo.getDeviceName(),
                                    checkEncStr, CodeUtility.getAndroidID(context),
                                    adID,
                                    GameRandom.getIntRandomZeroTo(10000),
                                    GSDeviceInfo.getUUIDType()
                            );
                            AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
                            mAsyncHttpClient.setTimeout(8000);
                            mAsyncHttpClient.get(preGetADID, new AsyncHttpResponseHandler() {
                            });
                        }
                    }).start();

                });
    }

    /**
     * Caches the first hash it produces. On Android P and later it hashes the current APK signers
     * when there are several, otherwise the signing certificate history; older versions use the
     * legacy signatures array.
     */
    public static String getSignedKeyHash() {
        try {
            if (sSignedKeyHash.length() > 0) {
                return sSignedKeyHash;
            }

            Context context = GSGameInstance.getSharedInstance().getContext();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                @SuppressLint("PackageManagerGetSignatures")
                SigningInfo signingInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;

                if (signingInfo.hasMultipleSigners()) {
                    for (Signature signature : signingInfo.getApkContentsSigners()) {
                        // "SHA" selects SHA-1. Its 20-byte digest Base64-encodes to 28 characters,
                        // so the length check always passes and the first signature in the array
                        // decides the hash.
                        MessageDigest md = MessageDigest.getInstance("SHA");
                        md.update(signature.toByteArray());
                        String keyHash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                        if (keyHash.length() > 0) {
                            sSignedKeyHash = keyHash;
                            break;
                        }
                    }
                } else {
                    for (Signature signature : signingInfo.getSigningCertificateHistory()) {
                        MessageDigest md = MessageDigest.getInstance("SHA");
                        md.update(signature.toByteArray());
                        String keyHash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                        if (keyHash.length() > 0) {
                            sSignedKeyHash = keyHash;
                            break;
                        }
                    }
                }
            } else {
                @SuppressLint("PackageManagerGetSignatures")
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                for (Signature signature : info.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    String keyHash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                    if (keyHash.length() > 0) {
                        sSignedKeyHash = keyHash;
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return sSignedKeyHash;
    }
}
