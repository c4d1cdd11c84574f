/*
 * Stand-in for the Adobe AIR runtime's FREObject, which no registry serves. It holds one
 * ActionScript value (String, int, Number or Boolean) with the members this app calls.
 */
package com.adobe.fre;

public class FREObject {
    private final Object value;

    private FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) {
        return new FREObject(value);
    }

    public static FREObject newObject(double value) {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) {
        return new FREObject(value);
    }

    /** Throws ClassCastException when the value is not a String, as the runtime refuses it. */
    public String getAsString() {
        return (String) value;
    }

    /** An ActionScript Number is read as int by truncation. */
    public int getAsInt() {
        return ((Number) value).intValue();
    }

    public double getAsDouble() {
        return ((Number) value).doubleValue();
    }

    public boolean getAsBool() {
        return (Boolean) value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
