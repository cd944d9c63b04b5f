/* Stand-in for the game's native library: Robolectric shadow of com.sylelor.GSChangeURL's native methods (see NativeGame). */
package com.sylelor.nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(com.sylelor.GSChangeURL.class)
public class ShadowGSChangeURL {
    @Implementation
    protected static String getChangeURL(String url) {
        NativeGame.record("GSChangeURL.getChangeURL", url);
        return url;
    }
}
