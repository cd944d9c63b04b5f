/*
 * Holds a Log hook that does nothing, plus nested inner classes that are mostly empty shells. The
 * nested GlobalProperties helpers read device details from Android system services through the
 * outer mContext: device text, carrier name, SIM or network country code, and last known location.
 * Member data is updated by swapping in a cloned map and putting it back into the shared map.
 */
package com.sylelor.sdk.misc;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Recycle {

    // --- Log ---

    public static final boolean DEBUG_LOG = false;

    /**
     * The body is empty, so every call, including the ones in getLocation, does nothing.
     */
    public static void Log(int level, String txt) {
    }


    class DataUsageService {

        public static final int BackGround = 400;
        public static final int ForeGround = 100;

        private List<Integer> runningApps = new ArrayList<>();

    }


    class DataUtils {

    }


    class DataFileIO {

    }


    class DataEventQueue {

    }


    class DataClient {

        class Scene {

            private Map<String, Object> sceneEvent = new HashMap<>();
            private Map<String, Object> tempScene = new HashMap<>();

        }


        /**
         * This inner class reaches mContext through its enclosing Recycle instance, so it can only
         * be created from one.
         */
        class GlobalProperties {

            HashMap<String, Object> globalPropertiesMap = new HashMap<>();

            HashMap<String, Object> device = new HashMap<>();  // 1. device property
            HashMap<String, Object> application = new HashMap<>();  // 2. application property
            HashMap<String, Object> member = new HashMap<>();  // 3. user property

            String machineID;
            long midCrc32;

            Location location = null;
            /**
             * member is cloned first, so a reference to the old map keeps its old content without
             * account_id. The clone then replaces both the field and the "member" entry. Any
             * exception is swallowed.
             */
            void setPropertiesOnLogin(String accountID) {
                try {
                    member = (HashMap<String, Object>)member.clone();
                    member.put("account_id", accountID);
                    globalPropertiesMap.put("member", member);
                } catch (Exception e) {}
            }

            /** Get Phone Information */
            private String getDeviceInfo() {
                // Joins manufacturer, model and OS release with spaces, then URL-encodes the
                // result, so each space becomes "+".
                return URLEncoder.encode(String.format("%s %s %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE));
            }

            /** Get Carrier */
            private String getCarrier() {
                TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                String carrierName = telephonyManager.getNetworkOperatorName();
                // Substitutes "NotFound" only when the operator name is null; an empty name passes
                // through unchanged.
                if (carrierName == null) carrierName = "NotFound";
                return carrierName;
            }

            /** Get SIM Country ISO Code */
            String getSIMCountry() {
                try {
                    TelephonyManager telMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    String ret = telMgr.getSimCountryIso(); // this assumes all carriers operate in home country.
                    if (ret != null && ret.length() == 2) return ret.toUpperCase(Locale.US);

                    if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) return null;

                    // Get country code from network status
                    ret = telMgr.getNetworkCountryIso();
                    if (ret != null && ret.length() == 2) return ret.toUpperCase(Locale.US);

                } catch (Exception ex) {
                }
                return null;
            }

            /**
             * Returns null when there is no location service, when neither the GPS nor the network
             * provider is enabled, or when the chosen provider has no cached fix. Each
             * isProviderEnabled check has its own try, so a failure in one still lets the other be
             * checked.
             */
            private Location getLocation() {

                LocationManager mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                Location location = null;
                // This default only shows up in the log when no provider is enabled.
                String Provider = LocationManager.NETWORK_PROVIDER;
                Recycle.Log(3, "locationManager  :　" + mLocationManager);

                if (mLocationManager != null) {
                    // Fetch the last known location from an enabled provider

                    boolean enabledGPS = false, enabledWiFi = false;
                    try { enabledGPS = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ex) {}
                    try { enabledWiFi = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ex) {}
                    if (enabledGPS || enabledWiFi) {

                        if (enabledWiFi) {
                            Provider = LocationManager.NETWORK_PROVIDER;// 以WiFi优先
                        } else {
                            Provider = LocationManager.GPS_PROVIDER;
                        }
                        // Returns a cached fix without requesting a new one, so the result can be
                        // old or null.
                        location = mLocationManager.getLastKnownLocation(Provider);

                    }
                }
                Recycle.Log(3,"Provider  :　" + Provider);
                Recycle.Log(3,  "location : " + location);
                return location;
            }

        }


        class GameRecord {

            boolean inGame = false;
            private boolean status = false;
            private Map<String, Object> gameRecordEvent = new HashMap<>();
            private Map<String, Object> tempRecord = new HashMap<>();

            /**
             * Narrows a Long while keeping null: null stays null and 5L gives 5. Values outside
             * int range wrap, as intValue does.
             */
            private Integer convertToInteger(Long num) {
                return (num != null) ? num.intValue() : null;
            }

            void gameStart(String gameType) {

            }

        }


        class Session {

        }


    }


    /**
     * Context that the nested helpers use to look up the telephony and location services.
     */
    private Context mContext;

}
