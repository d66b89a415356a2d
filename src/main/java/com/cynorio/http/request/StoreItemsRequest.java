/*
 * Fetches one page of the store's item list for the logged-in driver and parses the JSON into a
 * Response of StoreItem, with dates read by DateTypeAdapter. The host and login come from
 * preferences each time getUrl runs, and a null body yields null.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cynorio.App;
import com.cynorio.json.Response;
import com.cynorio.json.StoreItem;
import com.cynorio.json.adapter.DateTypeAdapter;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Locale;

public class StoreItemsRequest extends HttpRequest<Response<StoreItem>> {
    private static final int CACHE_TIME = 2 * 1000;
    private int offset;

    public StoreItemsRequest(App app) {
        // Offset 0 asks for the first page.
        this(app, 0);
    }

    public StoreItemsRequest(App app, int offset) {
        super(app);
        this.offset = offset;
    }

    @Override
    public String getUrl() {
        String callSign = app.getPreferences().getLogin();
        // Locale.ENGLISH keeps the offset in ASCII digits.
        return String.format(Locale.ENGLISH, "https://%s/api/v1/drivers/%s/store/items/?format=json&offset=%d", app.getPreferences().getWebServer(), callSign, offset);
    }

    @Override
    public Response<StoreItem> request() throws Exception {

        String response = client.get(getUrl());
        if (response == null) {
            return null;
        }

        // The TypeToken keeps the generic type, so the parsed objects are StoreItem rather than
        // untyped maps.
        Type typeToken = new TypeToken<Response<StoreItem>>() {}.getType();

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .create();

        return gson.fromJson(response, typeToken);
    }


    @Override
    public int getCacheTime() {
        return CACHE_TIME;
    }
}
