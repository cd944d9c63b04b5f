/* Stand-in for the game's native library: Robolectric shadow of com.sylelor.GSPermission's native methods (see NativeGame). */
package com.sylelor.nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(com.sylelor.GSPermission.class)
public class ShadowGSPermission {
    @Implementation
    protected static void nativeRequestPermissionDone(int permission, boolean result) {
        NativeGame.record("GSPermission.nativeRequestPermissionDone", permission, result);
    }

    @Implementation
    protected static void nativePermissionChange(int permission, int status) {
        NativeGame.record("GSPermission.nativePermissionChange", permission, status);
    }
}
