/*
 * Gson adapter that turns any JSON token into a Number without throwing on bad input, so one
 * malformed field does not fail parsing of the whole response. Writing passes the number through
 * unchanged.
 */
package com.sylara.bshop.utils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads loosely typed numbers: numeric strings become Double ("12" gives 12.0); empty or
 * unparsable strings, null and other tokens give 0; booleans give 1 or 0.
 */
public class DoubleTypeAdapter extends TypeAdapter<Number> {

    @Override
    public Number read(JsonReader in) throws IOException {
        JsonToken jsonToken = in.peek();
        if (jsonToken == JsonToken.NUMBER) {
            return in.nextDouble();
        } else if (jsonToken == JsonToken.STRING) {
            try {
                String value = in.nextString();
                // Checked before parsing because Double.parseDouble throws on an empty string. The
                // catch would also give 0, but this avoids building an exception.
                if ("".equals(value)) {
                    return 0d;
                }
                return Double.parseDouble(value);
            } catch (NumberFormatException e) {
                return 0d;
            }
        } else if (jsonToken == JsonToken.NULL) {
            in.nextNull();
            return 0d;
        } else if (jsonToken == JsonToken.BOOLEAN) {
            return in.nextBoolean() ? 1d : 0d;
        }
        // Arrays and objects are consumed whole, so the reader stays positioned at the next value.
        in.skipValue();
        return 0d;
    }

    @Override
    public void write(JsonWriter out, Number value) throws IOException {
        // JsonWriter writes a null value as JSON null.
        out.value(value);
    }

}
