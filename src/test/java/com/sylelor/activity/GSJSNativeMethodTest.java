/*
 * Checks that both notification calls reach the engine as a GS.dispatchCustomEvent script. Quotes,
 * backslashes and CR/LF in the arguments must come out escaped for a single-quoted JavaScript
 * string.
 */
package com.sylelor.activity;

import com.sylelor.GameRun;
import com.sylelor.nativegame.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Script events. */
@RunWith(RobolectricTestRunner.class)
public class GSJSNativeMethodTest {

    @Test
    public void eventsReachTheEngineAsEscapedScript() throws Exception {
        GameRun.jni(GSJSNativeMethod.class, "postNotificationMessage", "Notify'Login");
        GameRun.jni(GSJSNativeMethod.class, "postNotificationMessageWithValue", "Notify", "{\"path\":\"C:\\dir\"}\r\nit's");

        // After Java unescaping, the expected scripts hold \' for each quote, C:\\\\dir for the
        // JSON's escaped backslash, and \r\n as written escapes; each call adds one evalString
        // entry, in call order.
        assertEquals("[Cocos2dxJavascriptJavaBridge.evalString[GS.dispatchCustomEvent('Notify\\'Login');], "
                        + "Cocos2dxJavascriptJavaBridge.evalString[GS.dispatchCustomEvent('Notify','{\"path\":\"C:\\\\dir\"}\\r\\nit\\'s');]]",
                NativeGame.calls("Cocos2dxJavascriptJavaBridge.evalString").toString());
    }
}
