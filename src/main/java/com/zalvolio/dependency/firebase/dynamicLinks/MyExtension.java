/*
 * Each createContext builds a MyContext and stores the newest in static AS3_CONTEXT for later
 * access.
 */
package com.zalvolio.dependency.firebase.dynamicLinks;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class MyExtension implements FREExtension {

    //this is used to access swf file from java
	public static FREContext AS3_CONTEXT;

    public void initialize() {

    }

    public FREContext createContext(String contextType) {
		AS3_CONTEXT = new MyContext();
        return AS3_CONTEXT;
    }

    public void dispose() {
		// Requires a prior createContext call, because the field is used here without a null
		// check.
		AS3_CONTEXT.dispose();
		AS3_CONTEXT = null;
    }

}
