/* Stand-in for the game's native library: Robolectric runs only the resetters a ShadowProvider
 * names, so this one (listed in src/test/resources/META-INF/services/) clears NativeGame's record
 * after each test, as ShadowGSNativeMethod's @Resetter means to. */
package com.sylelor.nativegame;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class NativeGameResetProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowGSNativeMethod.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
