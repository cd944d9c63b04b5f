/* Stand-in for the Axmol engine's AxmolActivity (not rebuilt): the project only calls its static
 * getContext(). Here it is the base of the Cocos2dxActivity stand-in, so getContext() names the
 * running game activity for both engines' callers. */
package org.axmol.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class AxmolActivity extends Activity {

    private static volatile Context sContext;

    /** The last game activity that was created, or null before the first one. */
    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }
}
