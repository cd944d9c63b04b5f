/* Stand-in for the Cocos2d-x plugin framework's FacebookWrapper (not rebuilt): lifecycle plumbing
 * that does nothing. The method name onAcitivityResult is spelled as its caller spells it. */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Intent;

public class FacebookWrapper {

    public static void onCreate(Activity activity) {
    }

    public static void onAcitivityResult(int requestCode, int resultCode, Intent data) {
    }
}
