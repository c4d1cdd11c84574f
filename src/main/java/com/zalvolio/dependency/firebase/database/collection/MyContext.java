package com.zalvolio.dependency.firebase.database.collection;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * This extension only carries its library into the app, so it has no functions.
 */
public class MyContext extends FREContext {

    @Override
    public Map<String, FREFunction> getFunctions() {
        return new HashMap<>();
    }

    @Override
    public void dispose() {

    }
}
