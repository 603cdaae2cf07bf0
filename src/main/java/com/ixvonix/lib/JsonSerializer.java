/*
 * Turns an object into a JSON string by reflection over the fields declared in its own class. It
 * skips inherited fields, synthetic fields, serialVersionUID and null values. A field that cannot
 * be read or stored is logged at debug level and left out.
 */
package com.ixvonix.lib;

import android.util.Log;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class JsonSerializer {
	private final static String TAG = "com.ixvonix.lib.cj";
    public static String toJson(Object obj) {
        Class<?> clazz = obj.getClass();
        Field[] fields = clazz.getDeclaredFields();
        JSONObject json = new JSONObject();
        for (Field field : fields) {
            if (field.isSynthetic()) {
                continue;
            }
            String name = field.getName();
            if (name.equals("serialVersionUID")) {
                continue;
            }
            field.setAccessible(true);
            try {
                Object value = field.get(obj);
                if (value != null) {
                    json.put(name, value);
                }
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }
        return json.toString();
    }
}
