/* Working replacement for the fingerprinting library's FingerprinterFactory (written from its
 * caller): makes a Fingerprinter for a context and configuration. */
package com.fingerprintjs.android.fingerprint;

import android.content.Context;

public final class FingerprinterFactory {

    private FingerprinterFactory() {
    }

    public static Fingerprinter getInstance(Context context, Configuration configuration) {
        return new Fingerprinter(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                configuration);
    }
}
