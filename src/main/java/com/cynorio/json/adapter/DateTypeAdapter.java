/*
 * Converts dates between JSON and Date for Gson: writing always gives text in the local-time
 * pattern, while reading also accepts epoch seconds, either as a JSON number or as a digit string.
 */
package com.cynorio.json.adapter;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates of the web API: local time as "yyyy-MM-dd'T'HH:mm:ss", or seconds since the epoch.
 */
public class DateTypeAdapter extends TypeAdapter<Date> {

    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // A new SimpleDateFormat per call, since that class keeps parse state and must not be
            // shared between threads.
            out.value(createFormat().format(value));
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        if (token == JsonToken.NUMBER) {
            // Seconds become milliseconds: 1700000000 gives 1700000000000.
            return new Date(in.nextLong() * 1000L);
        }

        String value = in.nextString().trim();
        if (value.isEmpty()) {
            // A blank string reads as a missing date rather than an error.
            return null;
        }
        // Digits with an optional minus are taken as epoch seconds, so "60" gives one minute after
        // the epoch.
        if (value.matches("-?\\d+")) {
            return new Date(Long.parseLong(value) * 1000L);
        }
        try {
            return createFormat().parse(value);
        } catch (ParseException e) {
            throw new JsonParseException("Unparseable date: " + value, e);
        }
    }

    private static DateFormat createFormat() {
        return new SimpleDateFormat(PATTERN, Locale.US);
    }
}
