/*
 * Same context holder as the auth extension, logging failed dispatches under Constants.ANE_NAME.
 */
package com.zalvolio.firebase.firestore;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class MyExtension implements FREExtension {
    public static FREContext AS3_CONTEXT;

    public static void toDispatch(String status, String data) {
        try {
            // Returns at once: the listener runs later on the main looper, so AirHost.settle has
            // to run that looper before the event reaches its list.
            AS3_CONTEXT.dispatchStatusEventAsync(status, data);
        } catch (Exception e) {
            com.zalvolio.dependency.overrideAir.MyExtension.toTrace(Constants.ANE_NAME, MyExtension.class.getSimpleName(), e.getMessage());
        }
    }

    public void initialize() {

    }

    public FREContext createContext(String s) {
        AS3_CONTEXT = new MyContext();
        return AS3_CONTEXT;
    }

    public void dispose() {
        AS3_CONTEXT.dispose();
        AS3_CONTEXT = null;
    }
}
