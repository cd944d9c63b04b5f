/*
 * Static helpers that read device, app and network attributes from the Android Context held in
 * context, which must be set before use. Most getters catch failures and pass their result through
 * normalizeResult, so callers get the string unknown instead of null, empty or placeholder values.
 * getMachineId derives one persistent id from the first usable hardware or system identifier,
 * falling back to a random UUID kept in the SylelorSDK preferences. getMachineIdMap caches all
 * candidate ids together. detectNetworkType writes into the shared networkType and isNetwork
 * fields rather than returning a value, and getChannel encodes the install-source fields as one
 * number.
 */
package com.sylelor.sdk.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceContext {

    /**
     * Must be assigned before the preference, system-service, app and Android ID helpers run,
     * since they all dereference it.
     */
    public static Context context;
    /**
     * Written only by detectNetworkType; both fields keep its last result until it runs again.
     */
    public static String networkType;
    public static Boolean isNetwork;

    public static String uuid;
    public static String uuid2;

    /**
     * Install-source values read by getChannel; a value above that method's threshold selects its
     * source.
     */
    public static int isThirdStore;
    public static int appsflyerChannel;
    public static int isAPK;

    /**
     * Filled on the first getMachineIdMap call and reused afterwards, so later changes in the ids
     * are not reflected.
     */
    public static Map machineIdMap;

    public static final String UNKNOWN = "unknown";

    private static SharedPreferences getSharedPreferences() {
        // Private preferences file that keeps the randomUUID fallback and the derived UUID across
        // launches.
        return context.getSharedPreferences("SylelorSDK", Context.MODE_PRIVATE);
    }

    private static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static WifiManager getWifiManager() {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static WindowManager getWindowManager() {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    private static String normalizeResult(String result) {
        // Null, empty, masked values containing * and the listed fixed values all become UNKNOWN;
        // anything else is returned unchanged.
        if (result == null ||
                result.length() == 0 ||
                result.indexOf("*") > -1 ||
                "02:00:00:00:00:00".equalsIgnoreCase(result) ||
                "9774d56d682e549c".equalsIgnoreCase(result) ||
                "0123456789ABCDEF".equalsIgnoreCase(result) ||
                "00:90:4c:11:22:33".equalsIgnoreCase(result)) {
            result = UNKNOWN;
        }
        return result;
    }

    public static Map<String, Object> getMachineIdMap() {
        // Built once. Each getter already returns UNKNOWN for an unavailable id, so every key is
        // present; random_uuid stays UNKNOWN if getMachineId has not yet saved one.
        if (machineIdMap == null) {
            machineIdMap = new HashMap();
            machineIdMap.put("id_type", getMachineIdType());
            machineIdMap.put("imei_id", getIMEI());
            machineIdMap.put("serial_id", getSerialId());
            machineIdMap.put("android_id", getAndroidId());
            machineIdMap.put("hardware_address", getHardwareAddress());
            machineIdMap.put("mac_address", getMacAddress());
            machineIdMap.put("random_uuid", getRandomUUID());
        }
        return machineIdMap;
    }

    public static String getMachineIdType() {
        String machineIdType = UNKNOWN;
        // Checks sources in the same order as getMachineId, so with no stored UUID the type names
        // the source it would hash; each getter is called again here.
        if (!getSerialId().equals(UNKNOWN)) {
            machineIdType = "SerialId";
        } else if (!getHardwareAddress().equals(UNKNOWN)) {
            machineIdType = "HardwareAddress";
        } else if (!getIMEI().equals(UNKNOWN)) {
            machineIdType = "IMEI";
        } else if (!getAndroidId().equals(UNKNOWN)) {
            machineIdType = "AndroidId";
        } else if (!getMacAddress().equals(UNKNOWN)) {
            machineIdType = "MacAddress";
        } else {
            machineIdType = "RandomUUID";
        }

        return machineIdType;
    }

    public static String getMachineId() {
        String machineId = UNKNOWN;
        SharedPreferences settings = getSharedPreferences();

        // store a random UUID on first call
        if (settings.getString("randomUUID", null) == null) {
            // The random fallback is created once and kept even when a hardware id is used, so it
            // is ready if every other source later reads unknown.
            settings.edit()
                    .putString("randomUUID", UUID.randomUUID().toString()).commit();
        }

        // reuse a previously recorded machine id
        machineId = settings.getString("UUID", null);
        // A stored UUID is returned as saved, so the id stays fixed even if the hardware sources
        // change later.
        if (machineId != null) {
            return machineId;
        }

        // get hardware unique id by type
        machineId = getSerialId();

        // Fallback order: serial, wlan0 hardware address, IMEI, Android ID, Wi-Fi MAC, then the
        // stored random UUID.
        if (machineId.equals(UNKNOWN)) {
            machineId = getHardwareAddress();
            if (machineId.equals(UNKNOWN)) {
                machineId = getIMEI();
                if (machineId.equals(UNKNOWN)) {
                    machineId = getAndroidId();
                    if (machineId.equals(UNKNOWN)) {
                        machineId = getMacAddress();
                        if (machineId.equals(UNKNOWN)) {
                            machineId = settings.getString("randomUUID", null);
                        }
                    }
                }
            }
        }

        // Lowercasing first makes ids that differ only in case hash alike. nameUUIDFromBytes gives
        // the same UUID for the same bytes, so only the hashed form is stored and returned;
        // getBytes uses the platform default charset.
        machineId = UUID.nameUUIDFromBytes(machineId.toLowerCase(Locale.US).getBytes()).toString();

        // record machine id
        settings.edit().putString("UUID", machineId).commit();
        return normalizeResult(machineId);
    }

    public static String getIMEI() {
        // Always UNKNOWN, so the IMEI step in getMachineId and getMachineIdType is passed over.
        return UNKNOWN;
    }

    public static String getMacAddress() {
        String macAddress = UNKNOWN;
        // A failure is reported and leaves UNKNOWN; a null MAC from WifiManager also ends as
        // UNKNOWN through normalizeResult.
        try {
            // Requires permission : android.permission.ACCESS_WIFI_STATE
            macAddress = getWifiManager().getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            Utils.sendErrorLog(e);
        }
        return normalizeResult(macAddress);
    }

    public static String getHardwareAddress() {
        String hardwareAddress = "";
        try {
            // Only the interface named wlan0 is used; if none exists, the result stays empty and
            // normalizeResult turns it into UNKNOWN.
            Iterator<NetworkInterface> nilist = Collections
                    .list(NetworkInterface.getNetworkInterfaces()).iterator();
            NetworkInterface ni;
            while (nilist.hasNext()) {
                ni = nilist.next();
                if (!ni.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }

                byte[] macs = ni.getHardwareAddress();
                // Obtain mac value of hardware wlan0
                if (macs == null) {
                    // An interface without a hardware address ends the scan with the empty result.
                    break;
                }
                StringBuilder res1 = new StringBuilder();
                for (byte b : macs) {
                    // Each byte becomes two uppercase hex digits plus a colon, e.g. bytes 0x1A,
                    // 0x2B give 1A:2B: before the trailing colon is cut below.
                    res1.append(String.format("%02X:", b));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                hardwareAddress = res1.toString();
            }

        } catch (Exception e) {
            Utils.sendErrorLog(e);
            hardwareAddress = UNKNOWN;
        }
        return normalizeResult(hardwareAddress);
    }

    public static String getSerialId() {
        String serialId = UNKNOWN;
        try {
            // From Android O the serial comes from Build.getSerial, which can throw when
            // permission is missing; the catch turns any failure into UNKNOWN.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serialId = Build.getSerial();
            } else {
                serialId = Build.SERIAL;
            }
        } catch (Exception e) {
            serialId = UNKNOWN;
        }
        return normalizeResult(serialId);
    }

    public static String getAndroidId() {
        String androidId = UNKNOWN;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            androidId = UNKNOWN;
        }
        return normalizeResult(androidId);
    }

    public static String getRandomUUID() {
        String machineId = UNKNOWN;
        try {
            SharedPreferences settings = getSharedPreferences();
            machineId = settings.getString("randomUUID", null);
        } catch (Exception e) {
            Utils.sendErrorLog(e);
            machineId = UNKNOWN;
        }
        return normalizeResult(machineId);
    }

    public static String getOSProduct() {
        return normalizeResult(Build.PRODUCT);
    }

    public static String getOSDevice() {
        return normalizeResult(Build.DEVICE);
    }

    public static String getOSVersion() {
        return normalizeResult(Build.VERSION.RELEASE);
    }

    public static String getDeviceMake() {
        return normalizeResult(Build.MANUFACTURER);
    }

    public static String getDeviceModel() {
        return normalizeResult(Build.MODEL);
    }

    public static String getDeviceLang() {
        return normalizeResult(Locale.getDefault().toString());
    }

    public static String getAppId() {
        return normalizeResult(context.getPackageName());
    }

    public static String getAppVersion() {
        String appVersion = UNKNOWN;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName;
        } catch (Exception e) {
            Utils.sendErrorLog(e);
        }
        return normalizeResult(appVersion);
    }

    public static long getAppInstallTime() {
        long installTime = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            installTime = info.firstInstallTime;
        } catch (Exception e) {
            Utils.sendErrorLog(e);
        }
        return installTime;
    }

    public static String getCarrier() {
        String carrier = UNKNOWN;
        try {
            TelephonyManager tm = getTelephonyManager();
            carrier = tm.getNetworkOperatorName();
        } catch (Exception e) {
            Utils.sendErrorLog(e);
            carrier = UNKNOWN;
        }
        return normalizeResult(carrier);
    }

    public static String getSIMCountry() {
        String country = UNKNOWN;
        try {
            TelephonyManager tm = getTelephonyManager();
            country = tm.getSimCountryIso();
            // The SIM country is tried first, then the network country. Only a two-letter code is
            // accepted and uppercased, e.g. us becomes US; any other remaining value goes through
            // normalizeResult.
            if (country != null && country.length() == 2) {
                return country.toUpperCase(Locale.US);
            }
            country = tm.getNetworkCountryIso();
            if (country != null && country.length() == 2) {
                return country.toUpperCase(Locale.US);
            }
        } catch (Exception e) {
            Utils.sendErrorLog(e);
            country = UNKNOWN;
        }
        return normalizeResult(country);
    }

    public static void detectNetworkType() {
        // Both fields are reset first, so no connection or an unlisted type leaves unknown and
        // false.
        networkType = UNKNOWN;
        isNetwork = false;
        NetworkInfo activeNetwork = getConnectivityManager().getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            switch (activeNetwork.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                // WiMAX is reported as wifi.
                case ConnectivityManager.TYPE_WIMAX:
                    networkType = "wifi";
                    isNetwork = true;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    switch (activeNetwork.getSubtype()) {
                        // 2G
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            // 2G and unknown subtypes are labelled but counted as no network, so
                            // isNetwork is false even while connected.
                            networkType = "2G";
                            isNetwork = false;
                            break;

                        //3G
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            networkType = "3G";
                            isNetwork = true;
                            break;

                        //4G
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            networkType = "4G";
                            isNetwork = true;
                            break;

                        // Other mobile subtypes keep unknown and false; falling into the outer
                        // default afterwards has no further effect.
                        default:
                            break;
                    }
                default:
                    break;
            }
        }
    }

    public static String getDisplay() {
        String display = UNKNOWN;
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Physical size in inches is pixels over dpi on each axis, then the diagonal rounded
            // half up to one decimal. Example: 1080 px and 2400 px at 440 dpi give about 2.45 and
            // 5.45 inches, a diagonal of 5.98, reported as 6.0.
            float y = metrics.heightPixels / metrics.ydpi;
            float x = metrics.widthPixels / metrics.xdpi;
            double size = Math.sqrt(x * x + y * y);
            display = String.valueOf(new BigDecimal(size).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue());
        } catch (Exception e) {
            Utils.sendErrorLog(e);
        }
        return normalizeResult(display);
    }

    public static String getTotalRAM() {
        String totalRAM = UNKNOWN;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            // Only the first line is read, and the last run of digits on it is taken as kB.
            String load = reader.readLine();

            // Get the Number value from the string
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            String value = "";
            while (m.find()) {
                value = m.group(1);
            }

            reader.close();
            // return value in MB
            int ramKB = Integer.parseInt(value);

            // Integer division gives whole MB, e.g. 3891232 kB becomes 3800.
            totalRAM = String.valueOf(ramKB / 1024);
        } catch (Exception e) {
            Utils.sendErrorLog(e);
        }
        return normalizeResult(totalRAM);
    }

    public static int getChannel() {
        try {
            // Sources are checked in priority order, each with its own offset, e.g. isThirdStore 0
            // and appsflyerChannel 5 give 200005. isAPK counts only above 2, and 0 means none
            // applied.
            if (isThirdStore > 0) {
                return isThirdStore + 100000;
            } else if (appsflyerChannel > 0) {
                return appsflyerChannel + 200000;
            } else if (isAPK > 2) {
                return isAPK + 300000;
            }
            return 0;
        } catch (Exception e) {
            Utils.sendErrorLog(e, "getChannel");
            return 0;
        }
    }
}
