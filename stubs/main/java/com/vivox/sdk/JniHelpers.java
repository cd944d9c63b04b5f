/* Stand-in for the Vivox voice SDK's JniHelpers (not rebuilt): loads no native library. init keeps
 * what it is given and reports success. */
package com.vivox.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class JniHelpers {

    /** The library names passed to the last init call. */
    public static volatile List<String> initLibraries = Collections.emptyList();

    private JniHelpers() {
    }

    public static boolean init(Context context, String libraryPath, String[] libraryNames) {
        initLibraries = libraryNames == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(Arrays.asList(libraryNames)));
        return true;
    }
}
