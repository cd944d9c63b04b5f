/*
 * Feeds four GSCrasheye JNI entry points and checks, through the call log on Crasheye, that each
 * becomes one reporter call in the same order with its arguments. Script exceptions pass on an
 * extra "JS" argument.
 */
package com.sylelor;

import com.xsj.crasheye.Crasheye;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Crash reports. */
@RunWith(RobolectricTestRunner.class)
public class GSCrasheyeTest {

    @Test
    public void gameReportsReachTheCrashReporter() throws Exception {
        // The log is static and outlives a test, so it is emptied first.
        Crasheye.calls.clear();
        GameRun.jni(GSCrasheye.class, "recordErrorException", "TypeError", "at main.js:12");
        GameRun.jni(GSCrasheye.class, "setUserID", "u42");
        GameRun.jni(GSCrasheye.class, "setString", "room", "7");
        GameRun.jni(GSCrasheye.class, "log", "entered lobby");

        assertEquals("[sendScriptException[TypeError, at main.js:12, JS], setUserIdentifier[u42], "
                + "addExtraData[room, 7], addCustomLog[entered lobby]]", Crasheye.calls.toString());
    }
}
