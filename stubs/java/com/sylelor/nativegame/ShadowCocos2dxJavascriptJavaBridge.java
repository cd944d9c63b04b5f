/* Stand-in for the game's native library: Robolectric shadow of org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge's native methods (see NativeGame). */
package com.sylelor.nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge.class)
public class ShadowCocos2dxJavascriptJavaBridge {
    @Implementation
    protected static int evalString(String value) {
        NativeGame.record("Cocos2dxJavascriptJavaBridge.evalString", value);
        return 0;
    }
}
