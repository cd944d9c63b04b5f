/* Stand-in for the game's native library: Robolectric shadow of com.sylelor.GSVoiceChat's native methods (see NativeGame). */
package com.sylelor.nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(com.sylelor.GSVoiceChat.class)
public class ShadowGSVoiceChat {
    @Implementation
    protected static void checkPermission(boolean isHave, android.content.Context context) {
        NativeGame.record("GSVoiceChat.checkPermission", isHave);
    }
}
