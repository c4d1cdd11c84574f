/*
 * Lets extension code read AIR arguments and build AIR results with one call each. Each AirToJava_
 * method catches any exception from its FREObject getter and returns null, 0, 0.0 or false
 * instead; this covers a null argument, because calling a getter on it throws
 * NullPointerException. Each JavaToAir_ method only hands its value to FREObject.newObject.
 */
package com.zalvolio;

import com.adobe.fre.FREObject;

/**
 * Converts between AIR values and Java values. A value of the wrong type gives null, 0 or false
 * instead of throwing.
 */
public class Conversions {

    public static String AirToJava_String(FREObject value) {
        try {
            return value.getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A failed read and a real 0 both come back as 0, so the caller cannot tell them apart.
     */
    public static int AirToJava_Integer(FREObject value) {
        try {
            return value.getAsInt();
        } catch (Exception e) {
            return 0;
        }
    }

    public static double AirToJava_Double(FREObject value) {
        try {
            return value.getAsDouble();
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean AirToJava_Boolean(FREObject value) {
        try {
            return value.getAsBool();
        } catch (Exception e) {
            return false;
        }
    }

    public static FREObject JavaToAir_String(String value) {
        return FREObject.newObject(value);
    }

    public static FREObject JavaToAir_Integer(int value) {
        return FREObject.newObject(value);
    }

    public static FREObject JavaToAir_Double(double value) {
        return FREObject.newObject(value);
    }

    public static FREObject JavaToAir_Boolean(boolean value) {
        return FREObject.newObject(value);
    }
}
