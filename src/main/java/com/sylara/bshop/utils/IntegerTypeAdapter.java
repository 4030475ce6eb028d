/*
 * Lenient Gson adapter that GsonUtils registers for int and Integer. Numbers are truncated from
 * double and integer strings are parsed. Empty or unparseable strings, JSON null, false, arrays
 * and objects read as 0, and true reads as 1. Writing passes the value through.
 */
package com.sylara.bshop.utils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * 整型的Gson-type-adapter
 */
public class IntegerTypeAdapter extends TypeAdapter<Number> {

    @Override
    public Number read(JsonReader in) throws IOException {
        JsonToken jsonToken = in.peek();
        if (jsonToken == JsonToken.NUMBER) {
            // The cast truncates toward zero, so 3.9 reads as 3 and -3.9 as -3. The string "3.9"
            // instead fails parseInt and reads as 0.
            return (int) in.nextDouble();
        } else if (jsonToken == JsonToken.STRING) {
            try {
                String result = in.nextString();
                if ("".equals(result)) {
                    return 0;
                }
                return Integer.parseInt(result);
            } catch (NumberFormatException e) {
                return 0;
            }
        } else if (jsonToken == JsonToken.NULL) {
            in.nextNull();
            return 0;
        } else if (jsonToken == JsonToken.BOOLEAN) {
            return in.nextBoolean() ? 1 : 0;
        }
        in.skipValue();
        return 0;
    }

    @Override
    public void write(JsonWriter out, Number value) throws IOException {
        out.value(value);
    }
}
