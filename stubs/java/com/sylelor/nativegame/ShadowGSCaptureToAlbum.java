/* Stand-in for the game's native library: Robolectric shadow of com.sylelor.GSCaptureToAlbum's native methods (see NativeGame). */
package com.sylelor.nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(com.sylelor.GSCaptureToAlbum.class)
public class ShadowGSCaptureToAlbum {
    @Implementation
    protected static void checkPermission(boolean have, android.content.Context context) {
        NativeGame.record("GSCaptureToAlbum.checkPermission", have);
    }

    @Implementation
    protected static void nativeWriteDone(boolean isSuccess, android.content.Context context) {
        NativeGame.record("GSCaptureToAlbum.nativeWriteDone", isSuccess);
    }
}
