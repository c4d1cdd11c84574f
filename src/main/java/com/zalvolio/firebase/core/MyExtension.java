package com.zalvolio.firebase.core;

/**
 * Settings shared by the Firebase extensions.
 */
public class MyExtension {
    /**
     * Below 1 the Firebase SDKs log nothing; 1 and above turns their logging on.
     */
    public static int GLOBAL_LOGGER_LEVEL = 0;
}
