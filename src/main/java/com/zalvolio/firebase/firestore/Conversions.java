package com.zalvolio.firebase.firestore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The shared AIR conversions plus the JSON to Firestore data conversion.
 */
public class Conversions extends com.zalvolio.Conversions {

    /**
     * Nested objects and arrays become Map and List. A string value that carries a FieldValue
     * marker becomes that FieldValue, and JSON null becomes null.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static List<Object> jsonToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toValue(array.get(i)));
        }
        return list;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) return jsonToMap((JSONObject) value);
        if (value instanceof JSONArray) return jsonToList((JSONArray) value);
        if (value instanceof String) return AirCommand.checkForServerValue((String) value);
        if (value == JSONObject.NULL) return null;
        return value;
    }
}
