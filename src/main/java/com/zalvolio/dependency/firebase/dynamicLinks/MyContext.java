/*
 * getFunctions returns a new map with one entry, "command", backed by a new AirCommand. There is
 * no state to free, so dispose is empty.
 */
package com.zalvolio.dependency.firebase.dynamicLinks;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Exposes "command", which only carries this library into the app.
 */
public class MyContext extends FREContext {

    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> functions = new HashMap<>();
        functions.put("command", new AirCommand());
        return functions;
    }

    @Override
    public void dispose() {

    }
}
