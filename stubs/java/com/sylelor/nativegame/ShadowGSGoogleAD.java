/* Stand-in for the game's native library: Robolectric shadow of com.sylelor.GSGoogleAD's native methods (see NativeGame). */
package com.sylelor.nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(com.sylelor.GSGoogleAD.class)
public class ShadowGSGoogleAD {
    @Implementation
    protected static void googleADCallback(int functionType, int val) {
        NativeGame.record("GSGoogleAD.googleADCallback", functionType, val);
    }
}
