/* Stand-in for the game's native library: Robolectric shadow of com.sylelor.GSPickers's native methods (see NativeGame). */
package com.sylelor.nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each method only logs its call through NativeGame.record; checkPermission leaves its Context out
 * of the log.
 */
@Implements(com.sylelor.GSPickers.class)
public class ShadowGSPickers {
    @Implementation
    protected static void datePickerChange(String intStr) {
        NativeGame.record("GSPickers.datePickerChange", intStr);
    }

    @Implementation
    protected static void countryChange(String countryString) {
        NativeGame.record("GSPickers.countryChange", countryString);
    }

    @Implementation
    protected static void setPlayerPhotoImageData(byte[] image, int length) {
        NativeGame.record("GSPickers.setPlayerPhotoImageData", image, length);
    }

    @Implementation
    protected static void setPlayerPhotoBase64String(String base64String) {
        NativeGame.record("GSPickers.setPlayerPhotoBase64String", base64String);
    }

    @Implementation
    protected static void checkPermission(boolean havePermission, android.content.Context context) {
        NativeGame.record("GSPickers.checkPermission", havePermission);
    }
}
