/*
 * Lenient Gson adapter that GsonUtils registers for float and Float. Numbers are narrowed from
 * double and numeric strings are parsed. Empty or unparseable strings, JSON null, false, arrays
 * and objects read as 0f, and true reads as 1f. Writing passes the value through.
 */
package com.sylara.bshop.utils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * 浮点类型的Gson-type-adapter
 */
public class FloatTypeAdapter extends TypeAdapter<Number> {

    @Override
    public Number read(JsonReader in) throws IOException {
        JsonToken jsonToken = in.peek();
        if (jsonToken == JsonToken.NUMBER) {
            return (float) in.nextDouble();
        } else if (jsonToken == JsonToken.STRING) {
            try {
                String result = in.nextString();
                if ("".equals(result)) {
                    return 0f;
                }
                return Float.parseFloat(result);
            } catch (NumberFormatException e) {
                return 0f;
            }
        } else if (jsonToken == JsonToken.NULL) {
            in.nextNull();
            return 0f;
        } else if (jsonToken == JsonToken.BOOLEAN) {
            return in.nextBoolean() ? 1f : 0f;
        }
        // Arrays and objects are consumed whole, so the reader ends up positioned at the next
        // value.
        in.skipValue();
        return 0f;
    }

    @Override
    public void write(JsonWriter out, Number value) throws IOException {
        out.value(value);
    }
}
