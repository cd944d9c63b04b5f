/* Stand-in for the Crasheye crash reporter SDK (not rebuilt): sends nothing; it keeps every call
 * it is given in calls (method name and arguments, in order) so a run can read them. */
package com.xsj.crasheye;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Crasheye {

    /** One recorded call: the method name and its arguments (a Context is kept as its class name). */
    public static final class Call {
        public final String method;
        public final List<Object> args;

        Call(String method, Object... args) {
            this.method = method;
            this.args = Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public String toString() {
            return method + args;
        }
    }

    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<>());

    private Crasheye() {
    }

    public static void init(Context context, String appKey) {
        calls.add(new Call("init", context == null ? null : context.getClass().getName(), appKey));
    }

    public static void sendScriptException(String errorTitle, String stacktrace, String language) {
        calls.add(new Call("sendScriptException", errorTitle, stacktrace, language));
    }

    public static void setUserIdentifier(String userId) {
        calls.add(new Call("setUserIdentifier", userId));
    }

    public static void addExtraData(String key, String value) {
        calls.add(new Call("addExtraData", key, value));
    }

    public static void addCustomLog(String log) {
        calls.add(new Call("addCustomLog", log));
    }
}
