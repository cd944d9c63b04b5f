/* Stand-in for the game's native library: Robolectric resets state only through ShadowProviders,
 * so this one (listed in src/test/resources/META-INF/services/) clears NativeGame's record after
 * each test. */
package com.sylelor.nativegame;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class NativeGameResetProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        NativeGame.clear();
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
