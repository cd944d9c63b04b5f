/* Working replacement for the fingerprinting library's DeviceIdResult (written from its caller):
 * the device id and the ANDROID_ID it came from. */
package com.fingerprintjs.android.fingerprint;

public final class DeviceIdResult {

    private final String deviceId;
    private final String androidId;

    public DeviceIdResult(String deviceId, String androidId) {
        this.deviceId = deviceId;
        this.androidId = androidId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /** The device's Settings.Secure.ANDROID_ID, or "" if it has none. */
    public String getAndroidId() {
        return androidId;
    }
}
