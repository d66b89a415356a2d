/*
 * Fetches the list of all cities from the API host in the string resources and parses it into an
 * array. The URL has no driver or company in it.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.json.City;

import java.util.Locale;

public class CitiesRequest extends HttpRequest<City[]> {
    /**
     * 60 * 1000 = 60000 ms, one minute, reported by getCacheTime.
     */
    private static final int CACHE_TIME = 60 * 1000;

    public CitiesRequest(App app) {
        super(app);
    }

    @Override
    public String getUrl() {
        return String.format(Locale.ENGLISH, "https://%s/api/v1/cities/?format=json", app.getString(R.string.api_host));
    }

    @Override
    public City[] request() throws Exception {

        String response = client.get(getUrl());
        if (response == null) {
            return null;
        }

        Gson gson = new GsonBuilder().create();
        return gson.fromJson(response, City[].class);
    }

    @Override
    public int getCacheTime() {
        return CACHE_TIME;
    }
}
