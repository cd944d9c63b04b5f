/* Working replacement for the fingerprinting library's Configuration (written from its caller):
 * the version of the device id algorithm asked for. */
package com.fingerprintjs.android.fingerprint;

public final class Configuration {

    private final int version;

    public Configuration(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
