/*
 * Wraps org.json getters so that a missing key, a JSON null or a value that cannot be converted
 * returns the caller's fallback instead of throwing. optString uses null as its fallback.
 */
package com.sylara.bshop.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static boolean optBoolean(JSONObject o, String key, boolean fallback) {
        // isNull is true both for an absent key and for JSON null, so one check covers both.
        if (o.isNull(key)) {
            return fallback;
        }
        try {
            return o.getBoolean(key);
        } catch (JSONException e) {
            return fallback;
        }
    }

    public static String optString(JSONObject o, String key) {
        return optStringWithDefault(o, key, null);
    }

    public static String optStringWithDefault(JSONObject o, String key, String fallback) {
        if (o.isNull(key)) {
            return fallback;
        }
        try {
            return o.getString(key);
        } catch (JSONException e) {
            return fallback;
        }
    }
}
