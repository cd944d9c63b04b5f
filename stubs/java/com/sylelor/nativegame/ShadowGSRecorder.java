/* Stand-in for the game's native library: Robolectric shadow of com.sylelor.mp3Recorder.GSRecorder's native methods (see NativeGame). */
package com.sylelor.nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(com.sylelor.mp3Recorder.GSRecorder.class)
public class ShadowGSRecorder {
    @Implementation
    protected static void nativeNotifyWriteMp3File(int success, long nativeTptr) {
        NativeGame.record("GSRecorder.nativeNotifyWriteMp3File", success, nativeTptr);
    }
}
