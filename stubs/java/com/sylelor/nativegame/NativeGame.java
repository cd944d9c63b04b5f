/* Stand-in for the game's native library (C++ and its script engine, not rebuilt here).
 * The Robolectric shadows beside this file take the place of every `native` method of the
 * project's Java classes. Each call is recorded here, in order, with its arguments, so a run can
 * read what the game was told; answers are plain: localized strings give the key back, numbers
 * and flags are fixed plain values, and the session key, bundle id and game number come from the
 * system properties nativegame.sessionKey, nativegame.bundleID and nativegame.gameNumber. */
package com.sylelor.nativegame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeGame {

    /** One call from the Java layer into the game: "Class.method" and its arguments. */
    public static final class Call {
        public final String method;
        public final List<Object> args;

        Call(String method, Object[] args) {
            this.method = method;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            return method + args;
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    private NativeGame() {
    }

    static void record(String method, Object... args) {
        synchronized (calls) {
            calls.add(new Call(method, args));
        }
    }

    /** Every call so far, oldest first. */
    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** The calls so far to one method ("Class.method"). */
    public static List<Call> calls(String method) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls()) {
            if (call.method.equals(method)) {
                found.add(call);
            }
        }
        return found;
    }

    public static void clear() {
        synchronized (calls) {
            calls.clear();
        }
    }

    static String setting(String name, String defaultValue) {
        return System.getProperty("nativegame." + name, defaultValue);
    }
}
