/* Stand-in for the game's native library: Robolectric shadow of com.sylelor.GSAccount's native methods (see NativeGame). */
package com.sylelor.nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(com.sylelor.GSAccount.class)
public class ShadowGSAccount {
    @Implementation
    protected static String getSessionKey() {
        NativeGame.record("GSAccount.getSessionKey");
        return NativeGame.setting("sessionKey", "session-key");
    }
}
