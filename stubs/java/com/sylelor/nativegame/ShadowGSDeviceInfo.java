/* Stand-in for the game's native library: Robolectric shadow of com.sylelor.GSDeviceInfo's native methods (see NativeGame). */
package com.sylelor.nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Calls are only logged through NativeGame.record; bundle ID and game number come from NativeGame
 * settings with defaults, and the container flag is always 0.
 */
@Implements(com.sylelor.GSDeviceInfo.class)
public class ShadowGSDeviceInfo {
    @Implementation
    protected static String getGameBundleID() {
        NativeGame.record("GSDeviceInfo.getGameBundleID");
        return NativeGame.setting("bundleID", "com.sylelor.android.ongtrumpoker");
    }

    @Implementation
    protected static void clearNotifyID() {
        NativeGame.record("GSDeviceInfo.clearNotifyID");
    }

    @Implementation
    protected static int getNativeIsContainer() {
        NativeGame.record("GSDeviceInfo.getNativeIsContainer");
        return 0;
    }

    @Implementation
    protected static int getNativeGameNumber() {
        NativeGame.record("GSDeviceInfo.getNativeGameNumber");
        return Integer.parseInt(NativeGame.setting("gameNumber", "1"));
    }
}
