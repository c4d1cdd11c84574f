/*
 * Stand-in for the Adobe AIR runtime's FREContext. The host (the example or a test) plays the
 * runtime: it sets the listener that receives status events and calls the context's functions.
 */
package com.adobe.fre;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import air.com.adobe.appentry.AppEntry;

public abstract class FREContext {

    /** Receives what the extension dispatches, as the ActionScript side would. */
    public interface StatusListener {
        void onStatus(String code, String level);
    }

    private StatusListener statusListener;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /** The running AppEntry activity. */
    public Activity getActivity() {
        return AppEntry.current;
    }

    /** Delivered later on the main thread, from whichever thread calls it. */
    public void dispatchStatusEventAsync(String code, String level) {
        StatusListener listener = statusListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onStatus(code, level));
        }
    }
}
