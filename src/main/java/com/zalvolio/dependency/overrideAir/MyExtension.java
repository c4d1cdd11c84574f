package com.zalvolio.dependency.overrideAir;

import android.util.Log;

/**
 * Shared helpers of the extensions: tracing, and the registration check behind the "DEMO ANE!"
 * dialog. No registration or demo extension is available in this app, so both checks refuse and
 * the dialog stays in force.
 */
public class MyExtension {

    public static void toTrace(String aneName, String className, String msg) {
        Log.d(aneName, className + ": " + msg);
    }

    public static boolean hasAnyDemoAne() {
        return false;
    }

    public static boolean isAneRegistered(String aneName) {
        return false;
    }
}
