/*
 * Declares the application's entry class; all behaviour comes from AppEntry.
 */
package com.meldarix.storygame;

import air.com.adobe.appentry.AppEntry;

public class AIRAppEntry extends AppEntry {

}
