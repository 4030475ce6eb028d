/*
 * Builds a new Gson on each call and registers the Integer, Long, Float and Double adapters for
 * both primitive and boxed types. An exclusion rule leaves any field named "data" unset whenever
 * the JSON's top-level "code" is not 0. fromJson applies that rule, and fromJsonWithOptions with
 * ignoreData true keeps data regardless. Any parse failure returns null.
 */
package com.sylara.bshop.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class GsonUtils {
    public static <T> T fromJson(Class<T> clz, final String json) {
        return fromJsonWithOptions(clz, json, false);
    }

    public static <T> T fromJsonWithOptions(Class<T> clz, final String json, final boolean ignoreData) {
        try {
            LongTypeAdapter longTypeAdapter = new LongTypeAdapter();
            IntegerTypeAdapter integerTypeAdapter = new IntegerTypeAdapter();
            FloatTypeAdapter floatTypeAdapter = new FloatTypeAdapter();
            DoubleTypeAdapter doubleTypeAdapter = new DoubleTypeAdapter();

            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(int.class, integerTypeAdapter);
            builder.registerTypeAdapter(Integer.class, integerTypeAdapter);
            builder.registerTypeAdapter(long.class, longTypeAdapter);
            builder.registerTypeAdapter(Long.class, longTypeAdapter);
            builder.registerTypeAdapter(float.class, floatTypeAdapter);
            builder.registerTypeAdapter(Float.class, floatTypeAdapter);
            builder.registerTypeAdapter(double.class, doubleTypeAdapter);
            builder.registerTypeAdapter(Double.class, doubleTypeAdapter);
            // The rule matches by field name in every class Gson walks, so a nested object's
            // "data" field is skipped too. The whole JSON text is parsed again with org.json each
            // time a "data" field is checked.
            builder.setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                    // 返回的code不为0时跳过data字段
                    if ("data".equals(fieldAttributes.getName())) {
                        if (!ignoreData) {
                            try {
                                // optInt gives 0 when code is absent or not numeric, so such
                                // responses keep data. Text that org.json cannot parse as an
                                // object is printed, and data is kept.
                                if (new JSONObject(json).optInt("code") != 0) {
                                    return true;
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    return false;
                }

                @Override
                public boolean shouldSkipClass(Class<?> aClass) {
                    return false;
                }
            });
            return builder.create().fromJson(json, clz);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String toJson(Object obj) {
        // A null object yields an empty string rather than the text "null". Writing uses a plain
        // Gson without the custom adapters.
        if (obj == null) {
            return "";
        }
        Gson gson = new GsonBuilder().create();
        return gson.toJson(obj);
    }
}
