/*
 * Collects device, application and member attributes into one nested map with the keys "device",
 * "application" and "member". The map is filled once at construction from DeviceContext. Later
 * calls refresh the network type, set or clear the account id, or set an "idc" tag, each writing
 * straight into the inner maps. getSnapshot returns a JSON-based copy, so callers get a fixed view
 * while the live maps keep changing.
 */
package com.sylelor.sdk.misc;

import java.util.HashMap;
import java.util.Map;

public class GlobalProperties {

    private HashMap<String, Object> globalPropertiesMap;

    /* 1 - device property */
    private HashMap<String, Object> device;

    /* 2 - application property */
    private HashMap<String, Object> application;

    /* 3 - user property */
    private HashMap<String, Object> member;

    public GlobalProperties() {
        Utils.debugSt("GlobalProperties_init");

        // The inner maps are stored by reference, so later puts into device or member show up in
        // globalPropertiesMap without re-inserting them.
        globalPropertiesMap = new HashMap<>();

        device = new HashMap<>();
        application = new HashMap<>();
        member = new HashMap<>();

        // put the three property maps to globalPropertiesMap
        globalPropertiesMap.put("device", device);
        globalPropertiesMap.put("application", application);
        globalPropertiesMap.put("member", member);

        // device (static, except networkType)
        device.put("os_version", DeviceContext.getOSVersion());
        device.put("device_make", DeviceContext.getDeviceMake());
        device.put("device_model", DeviceContext.getDeviceModel());
        device.put("device_lang", DeviceContext.getDeviceLang());
        device.put("machine_id", DeviceContext.getMachineId());
        device.put("carrier", DeviceContext.getCarrier());
        device.put("device_ram", DeviceContext.getTotalRAM());
        device.put("screen_size", DeviceContext.getDisplay());
        device.put("channel", DeviceContext.getChannel());

        // application (static)
        application.put("app_id", DeviceContext.getAppId());
        application.put("app_version", DeviceContext.getAppVersion());

        // Run here so network_type is present from the start, before any caller asks for an
        // update.
        updateMutableProps();

        Utils.debugEt("GlobalProperties_init");
    }

    /**
     * DeviceContext.networkType is read right after detectNetworkType, so the value written
     * depends on that call having set the field.
     */
    public void updateMutableProps() {
        // device - network_type (dynamic)
        DeviceContext.detectNetworkType();
        device.put("network_type", DeviceContext.networkType);
    }

    public void updateAccountId(String accountID) {
        member.put("account_id", accountID);
    }

    public void removeAccountId() {
        member.remove("account_id");
    }

    public void updateIdc(String serverUrl) {
        // This is a case-insensitive substring check: a url containing US777 in any case gives
        // "US", and every other url gives "SG". A null serverUrl throws.
        String idc = serverUrl.toLowerCase().indexOf("us777") > -1 ? "US" : "SG";
        device.put("idc", idc);
    }

    public Map<String, Object> getSnapshot() {
        // The copy goes through Utils.JSONClone, and the cast assumes the clone comes back as a
        // map.
        return (Map<String, Object>) Utils.JSONClone(globalPropertiesMap);
    }
}
