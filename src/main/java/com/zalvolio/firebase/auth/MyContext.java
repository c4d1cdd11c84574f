package com.zalvolio.firebase.auth;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Exposes the one function that ActionScript calls, "command"; args[0] names the command.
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
