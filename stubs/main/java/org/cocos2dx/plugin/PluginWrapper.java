/* Stand-in for the Cocos2d-x plugin framework's PluginWrapper (not rebuilt): lifecycle plumbing
 * with no plugins behind it. It claims no activity result. */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;

public class PluginWrapper {

    public static void init(Context context) {
    }

    public static void setGLSurfaceView(GLSurfaceView view) {
    }

    /** Returns whether a plugin handled the result: never, here. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
