// Stand-in for the web API: the data file it serves from (stubs/server/webapi.json): cities,
// companies, app config, the driver's info, archive, money operations, rating, newsletters,
// store items and other drivers with their ratings, locations and states. Test data only.
package com.cynorio.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class WebApiData {

    public static final String DEFAULT_FILE = "stubs/server/webapi.json";
    public static final String RESOURCE = "/webapi.json";

    private final JsonObject root;

    private WebApiData(JsonObject root) {
        this.root = root;
    }

    /** Reads the data file at path, or, when path is null, stubs/server/webapi.json or the class path's /webapi.json. */
    public static WebApiData load(String path) throws IOException {
        if (path != null) {
            return read(new FileInputStream(path));
        }
        File file = new File(DEFAULT_FILE);
        if (file.isFile()) {
            return read(new FileInputStream(file));
        }
        InputStream resource = WebApiData.class.getResourceAsStream(RESOURCE);
        if (resource == null) {
            throw new IOException("No " + DEFAULT_FILE + " and no " + RESOURCE + " on the class path");
        }
        return read(resource);
    }

    private static WebApiData read(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new WebApiData(new JsonParser().parse(reader).getAsJsonObject());
        }
    }

    /** A deep copy of a top-level array (empty if missing), so that callers may change it. */
    public JsonArray array(String name) {
        JsonElement element = root.get(name);
        return element != null && element.isJsonArray() ? element.getAsJsonArray().deepCopy() : new JsonArray();
    }

    /** A deep copy of a top-level object (empty if missing). */
    public JsonObject object(String name) {
        JsonElement element = root.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject().deepCopy() : new JsonObject();
    }

    public int integer(String name, int defaultValue) {
        JsonElement element = root.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsInt() : defaultValue;
    }
}
