/*
 * Reads JSON values leniently as longs for Gson, turning any value that is not a usable number
 * into 0 instead of failing.
 */
package com.sylara.bshop.utils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class LongTypeAdapter extends TypeAdapter<Number> {

    @Override
    public Number read(JsonReader in) throws IOException {
        JsonToken jsonToken = in.peek();
        if (jsonToken == JsonToken.NUMBER) {
            return in.nextLong();
        }
        // A quoted number such as "42" becomes 42; an empty or non-numeric string such as "abc"
        // becomes 0.
        if (jsonToken == JsonToken.STRING) {
            try {
                String result = in.nextString();
                if ("".equals(result)) {
                    return 0L;
                }
                return Long.parseLong(result);
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        if (jsonToken == JsonToken.NULL) {
            in.nextNull();
            return 0L;
        }
        if (jsonToken == JsonToken.BOOLEAN) {
            return in.nextBoolean() ? 1L : 0L;
        }
        // Arrays and objects are skipped whole, so the reader stays in step with the next value.
        in.skipValue();
        return 0L;
    }

    @Override
    public void write(JsonWriter out, Number value) throws IOException {
        out.value(value);
    }
}
