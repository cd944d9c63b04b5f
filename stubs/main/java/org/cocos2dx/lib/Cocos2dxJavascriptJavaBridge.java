/* Stand-in for the Cocos2d-x engine's Cocos2dxJavascriptJavaBridge (not rebuilt): evalString runs
 * script in the engine's native code, so it stays native here; a Robolectric shadow answers it. */
package org.cocos2dx.lib;

public class Cocos2dxJavascriptJavaBridge {

    public static native int evalString(String value);
}
