/*
 * Fetches the companies either near a location or in a city from the API host and parses them into
 * a CompaniesBatch.
 */
package com.cynorio.http.request;

import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.json.CompaniesBatch;

import java.util.Locale;

public class CompaniesRequest extends HttpRequest<CompaniesBatch> {
    private static final int CACHE_TIME = 60 * 1000;
    private long cityId;
    private Location location;

    public CompaniesRequest(App app, long cityId) {
        super(app);
        this.cityId = cityId;
    }

    /**
     * With this constructor cityId stays 0, but getUrl never uses it, because a non-null location
     * takes precedence.
     */
    public CompaniesRequest(App app, Location location) {
        super(app);
        this.location = location;
    }

    @Override
    public String getUrl() {
        String apiHost = app.getString(R.string.api_host);
        if (location != null) {
            // Locale.ENGLISH keeps a dot as the decimal separator, and %f writes six decimals, so
            // latitude 55.75 becomes 55.750000.
            return String.format(Locale.ENGLISH, "https://%s/api/v1/companies/?format=json&lat=%f&lng=%f",
                    apiHost, location.getLatitude(), location.getLongitude());
        }
        // This path is reached through the city constructor, where location stays null.
        return String.format(Locale.ENGLISH, "https://%s/api/v1/cities/%d/companies/?format=json", apiHost, cityId);
    }

    @Override
    public CompaniesBatch request() throws Exception {

        String response = client.get(getUrl());
        if (response == null) {
            return null;
        }

        Gson gson = new GsonBuilder().create();
        return gson.fromJson(response, CompaniesBatch.class);
    }

    @Override
    public int getCacheTime() {
        return CACHE_TIME;
    }
}
